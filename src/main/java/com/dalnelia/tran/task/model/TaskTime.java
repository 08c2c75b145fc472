/*
 * Contract for grouping an item into TIME buckets by due date and reporting whether it is overdue.
 */
package com.dalnelia.tran.task.model;

public interface TaskTime {
    enum TIME{
        OVERDUE,
        TODAY,
        TOMORROW,
        NEXT_WEEK,
        THIS_WEEK,
        NEXT_MONTH,
        THIS_MONTH,
        LATER,
        NO_DATE
    }
    TIME getTaskTime();
    public boolean isOverdue();
}
