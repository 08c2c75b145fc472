/*
 * Pairs an ical4j VEvent with a ContentValues set so that both travel together. Both are stored as
 * given and can be swapped through the setters, with no checks.
 */
package com.dalnelia.tran.calendar.model;

import android.content.ContentValues;

import net.fortuna.ical4j.model.component.VEvent;

public class EventWrapper {
    private VEvent vEvent;
    private ContentValues contentValues;

    public EventWrapper(VEvent vEvent, ContentValues contentValues) {
        this.vEvent = vEvent;
        this.contentValues = contentValues;
    }

    public VEvent getvEvent() {
        return vEvent;
    }

    public void setvEvent(VEvent vEvent) {
        this.vEvent = vEvent;
    }

    public ContentValues getContentValues() {
        return contentValues;
    }

    public void setContentValues(ContentValues contentValues) {
        this.contentValues = contentValues;
    }
}
