/*
 * Holds one calendar as the client sees it: its address as both a URI and a raw string, its name,
 * color, ctag and the event shortcuts listed under it. The color setter keeps two copies. The
 * color getter turns one copy into an Android color integer string, and the other copy is read
 * back unchanged. The display-name and name accessors read and write one shared field.
 */
package com.dalnelia.tran.calendar.model;

import android.graphics.Color;

import java.net.URI;
import java.util.ArrayList;

/**
 * Contain basic information about user calendar
 * Input: Calendar name, Calendar color
 * Output: return Calendar name & Color
 */
public class DavCalendar extends BaseDavModel {
    private URI homeURI;
    /**
     * Backs both the calendar-name and the display-name accessors, so setting either one
     * overwrites the other.
     */
    private String calendarName;
    private String calendarColor;
    /**
     * Keeps the color exactly as it was set, because getCalendarColor may shorten calendarColor in
     * place.
     */
    private String calendarRawColor;
    private String rawUri;
    private ArrayList<EventShortcut> eventShortcuts;
    private String calendarCtag;

    public String getRawUri() {
        return rawUri;
    }

    public void setRawUri(String rawUri) {
        this.rawUri = rawUri;
    }

    public String getCalendarDisplayName() {
        return calendarName;
    }

    public void setCalendarDisplayName(String calendarDisplayName) {
        this.calendarName = calendarDisplayName;
    }

    public String getCalendarColor() {
        // A "#" value longer than six characters is cut to its first seven, for example
        // "#FF0000FF" becomes "#FF0000". The cut value is stored back into the field.
        // Color.parseColor then gives an opaque int, here -65536, which is returned as its decimal
        // string. Other values, such as "red" or a six-character string, are returned unchanged.
        // The color must be set before this getter is called.
        if (calendarColor.length() > 6 && calendarColor.startsWith("#")) {
            calendarColor = calendarColor.substring(0,7);

            Integer parsed = Color.parseColor(calendarColor);
            return String.valueOf(parsed);
        }
        return calendarColor;
    }

    public void setCalendarColor(String calendarColor) {
        this.calendarColor = calendarColor;
        this.calendarRawColor = calendarColor;
    }

    public String getCalendarName() {
        return calendarName;
    }

    public void setCalendarName(String calendarName) {
        this.calendarName = calendarName;
    }

    public ArrayList<EventShortcut> getEventShortcuts() {
        return eventShortcuts;
    }

    public void setEventShortcuts(ArrayList<EventShortcut> eventShortcuts) {
        this.eventShortcuts = eventShortcuts;
    }

    public String getCalendarCtag() {
        return calendarCtag;
    }

    public void setCalendarCtag(String calendarCtag) {
        this.calendarCtag = calendarCtag;
    }

    public URI getHomeURI() {
        return homeURI;
    }

    public void setHomeURI(URI homeURI) {
        this.homeURI = homeURI;
    }

    public String getCalendarRawColor() {
        return calendarRawColor;
    }
}
