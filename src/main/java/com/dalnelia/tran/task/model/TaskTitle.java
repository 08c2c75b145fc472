/*
 * Carries a header's fixed text and due-date bucket; TasksFragment2 adds one before each non-empty
 * schedule bucket, among the Task rows of the same adapter list.
 */
package com.dalnelia.tran.task.model;

/**
 * Section header row in the task card list: the title text and the due-date bucket it heads.
 */
public class TaskTitle extends TaskAbstract {
    private String text;
    private TaskTime.TIME time;

    public TaskTitle(String text, TaskTime.TIME time) {
        this.text = text;
        this.time = time;
    }

    public String getText() {
        return text;
    }

    public TaskTime.TIME getTime() {
        return time;
    }
}
