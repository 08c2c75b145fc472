/*
 * Parses raw iCalendar text into an ical4j Calendar and answers questions about its VEVENTs. It
 * finds the master event, which has no RECURRENCE-ID, and the overridden occurrences, which have
 * one. It also builds a comma-separated list of instants to skip, made from the recurrence ids and
 * the master's EXDATEs. Instead of parsing, it can wrap a ready Calendar or a plain event list.
 * getEvents uses the calendar when one is held and otherwise falls back to the list. Every query
 * walks getEvents(), so data or a source must be given first. Extending EventShortcut lets one
 * object carry the resource's id, etag and address as well as its content.
 */
package com.dalnelia.tran.calendar.model;

import com.dalnelia.tran.calendar.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VToDo;
import net.fortuna.ical4j.util.CompatibilityHints;

/**
 * Class contain vEvents list read from object
 */
public class ParseVEvents extends EventShortcut {
    /**
     * Read only when parseCalendar is null.
     */
    private ArrayList<VEvent> events;
    private Calendar parseCalendar;
    private String rawCalendarData;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private long CalendarId;
    /**
     * Rebuilt from scratch on each getExdates call.
     */
    private StringBuilder exdates;
    private String lastModified;

    public String getRawCalendarData() {
        return rawCalendarData;
    }

    /**
     * Wraps a Calendar that is already built. getEvents then reads from it and ignores the events
     * field.
     */
    public ParseVEvents(Calendar parseCalendar, long CalendarId) {
        this.parseCalendar = parseCalendar;
        this.CalendarId = CalendarId;
    }

    /**
     * Starts without a calendar, so getEvents returns this list until setRawCalendarData parses
     * some text.
     */
    public ParseVEvents(long CalendarId, ArrayList<VEvent> events) {
        this.CalendarId = CalendarId;
        this.events = events;
    }

    public ParseVEvents() {

    }

    /**
     * These hints are static in ical4j, so they apply to every later parse in the process. On an
     * IO or parse error no calendar is kept, so getEvents() gives the constructor's list (null for
     * the no-argument constructor), and the error is printed.
     */
    public void setRawCalendarData(String rawCalendarData) {
        this.rawCalendarData = rawCalendarData;
        CompatibilityHints.setHintEnabled("ical4j.unfolding.relaxed", true);
        CompatibilityHints.setHintEnabled("ical4j.parsing.relaxed", true);
        CompatibilityHints.setHintEnabled("ical4j.validation.relaxed", true);
        CompatibilityHints.setHintEnabled("ical4j.compatibility.outlook", true);
        CalendarBuilder builder = new CalendarBuilder();
        // getBytes uses the platform default charset.
        InputStream fin = new ByteArrayInputStream(this.rawCalendarData.getBytes());
        // Cleared before parsing, so a failed parse leaves no stale calendar from an earlier call.
        parseCalendar = null;
        try {
            parseCalendar = builder.build(fin);
            // Runs only when the build succeeds.
            fin.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<VEvent> getEvents() {
        if (parseCalendar == null) {
            return events;
        } else {
            ComponentList vEvent = parseCalendar.getComponents("VEVENT");
            // The cast compiles only because ComponentList is an ArrayList subclass. The
            // calendar's own list is therefore returned, not a copy.
            return (ArrayList<VEvent>) vEvent;
        }
    }

    public VToDo getTodo() {
        if (parseCalendar == null)
            return null;
        ComponentList todoList = parseCalendar.getComponents("VTODO");
        // Takes the first VTODO. The parsed data must hold at least one, or get(0) throws.
        return (VToDo) todoList.get(0);
    }

    /**
     * Get all event's recurrene string, each event have a unique recurrence-id
     */
    public String getRecurrene() {
        StringBuilder recurences = new StringBuilder();
        for (VEvent vEvent : getEvents()) {
            // Each RECURRENCE-ID with a TZID is converted through
            // Utilities.convertTimeTextToGMTTime, and one without a TZID is used as written. Every
            // entry ends with a comma, so two overrides give "A,B," and none give "".
            String recurrene = null;
            Parameter timeZone = null;
            if (vEvent.getProperty(Property.RECURRENCE_ID) != null) {
                timeZone = vEvent.getProperty(Property.RECURRENCE_ID).getParameter(Parameter.TZID);
                recurrene = vEvent.getProperty(Property.RECURRENCE_ID).getValue();
                if (timeZone != null) {
                    recurrene = Utilities.convertTimeTextToGMTTime(recurrene, timeZone.getValue(), false);
                }
                recurences.append(recurrene).append(",");
            }
        }

        return recurences.toString();
    }

    /**
     * Get the recurrence-ids of all events followed by the original event's exdates, comma separated
     */
    public String getExdates() {
        exdates = new StringBuilder();
        exdates.append(getRecurrene());
        VEvent orginalEvent = getOriginalEvent();
        if (orginalEvent != null && orginalEvent.getProperties(Property.EXDATE) != null) {
            // The cast compiles only because PropertyList is an ArrayList subclass, so the event's
            // own EXDATE list is walked.
            ArrayList<Property> exdates_ = (ArrayList<Property>) orginalEvent.getProperties(Property.EXDATE);
            for (Property property : exdates_) {
                String tz = null;
                if (property.getParameter(Parameter.TZID) != null) {
                    tz = property.getParameter(Parameter.TZID).getValue();
                    // The result of the conversion replaces the zone name in tz, so from here on
                    // tz holds the date text.
                    tz = Utilities.convertTimeTextToGMTTime(property.getValue(), tz, false);
                } else {
                    tz = property.getValue();
                }

                // The duplicate check looks for the converted EXDATE value in the text so far.
                if (!exdates.toString().contains(tz)) {
                    exdates.append(tz).append(",");
                }
            }
        }
        return exdates.toString();
    }

    public VEvent getOriginalEvent() {
        // Returns the first event without a RECURRENCE-ID, or null when every event has one or
        // there are none.
        for (VEvent vEvent : getEvents()) {
            if (vEvent.getProperty(Property.RECURRENCE_ID) == null) {
                return vEvent;
            }
        }
        return null;
    }

    public ArrayList<VEvent> getRecurrenceEvents() {
        // Keeps the events in parse order. getOriginalEvent returns the complement of this list.
        ArrayList<VEvent> recurrences = new ArrayList<>();
        for (VEvent vEvent : getEvents()) {
            if (vEvent.getProperty(Property.RECURRENCE_ID) != null) {
                recurrences.add(vEvent);
            }
        }
        return recurrences;
    }

    public long getCalendarId() {
        return CalendarId;
    }

    public void setCalendarId(long calendarId) {
        CalendarId = calendarId;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }
}
