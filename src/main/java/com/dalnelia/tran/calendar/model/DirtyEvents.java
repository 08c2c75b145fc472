/*
 * Holds four lists of Long ids, named new, delete, change and dirty. Each list starts empty and
 * can be replaced through its setter. The getters return the live lists, so a caller can add to
 * them in place. The fields are package-private, so code in this package can also reach them
 * directly.
 */
package com.dalnelia.tran.calendar.model;

import java.util.ArrayList;

public class DirtyEvents {
    ArrayList<Long> new_events = new ArrayList<Long>();
    ArrayList<Long> delete_events = new ArrayList<Long>();
    ArrayList<Long> change_events = new ArrayList<Long>();
    ArrayList<Long> dirty_events = new ArrayList<Long>();

    public ArrayList<Long> getNew_events() {
        return new_events;
    }

    public void setNew_events(ArrayList<Long> new_events) {
        this.new_events = new_events;
    }

    public ArrayList<Long> getDelete_events() {
        return delete_events;
    }

    public void setDelete_events(ArrayList<Long> delete_events) {
        this.delete_events = delete_events;
    }

    public ArrayList<Long> getChange_events() {
        return change_events;
    }

    public void setChange_events(ArrayList<Long> change_events) {
        this.change_events = change_events;
    }

    public ArrayList<Long> getDirty_events() {
        return dirty_events;
    }

    public void setDirty_events(ArrayList<Long> dirty_events) {
        this.dirty_events = dirty_events;
    }
}
