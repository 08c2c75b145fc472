/*
 * Exercises CalendarProvider and EventProvider against a provider registered for
 * CalendarContract.AUTHORITY. The calendar test walks one calendar through its life: create it
 * under a home path, look it up by account, type and href, store a ctag, a new name and a new
 * color, list hrefs by home, then delete it. The event test parses iCalendar text with
 * ParseVEvents, stores it twice through EventProvider and rebuilds it with creatICalendar to see
 * which attendees, alarms and organizer survive. setUp registers the provider before getInstance,
 * so the provider object built there reaches a working content authority.
 */
package com.dalnelia.tran.calendar.provider;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;

import com.dalnelia.tran.calendar.model.ParseVEvents;
import com.dalnelia.tran.host.CalendarProviderStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CalendarProviderTest {

    /**
     * Calendar hrefs sit under this home path, and getLocalHrefs filters calendars by it.
     */
    private static final String HOME = "/1/calendars/";
    private static final String HREF = HOME + "c1/";

    private final Context context = RuntimeEnvironment.getApplication();
    private CalendarProvider calendars;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        calendars = CalendarProvider.getInstance(context);
    }

    /**
     * Creates calendar "Work" for account "u" at HREF with color string "-65536", then reads back
     * its row id by account, type and href.
     */
    private int createCalendar() {
        String type = calendars.getAccountType();
        calendars.createNewCalendar("u", type, "iCloud", "Work", "", HREF, "-65536", HOME);
        return calendars.getCalendarId("u", type, HREF);
    }

    @Test
    public void calendarCreateUpdateCtagHrefsAndDelete() {
        String type = calendars.getAccountType();
        // isCalendarNOTExist reads inverted: true means no matching calendar, as here before
        // creation.
        assertTrue(calendars.isCalendarNOTExist("u", type, HREF));
        int id = createCalendar();
        assertFalse(calendars.isCalendarNOTExist("u", type, HREF));
        // Existence is keyed by account name together with type and href, so the same href under
        // account "other" still counts as absent.
        assertTrue(calendars.isCalendarNOTExist("other", type, HREF));
        // getCalendarSyncURI maps the row id back to the href given at creation.
        assertEquals(HREF, calendars.getCalendarSyncURI(id));
        // No ctag has been stored yet at this point.
        assertEquals("", calendars.getCalendarCTag(HREF));

        // upCalendarCtag writes by row id, while getCalendarCTag reads by href; both reach the
        // same row.
        calendars.upCalendarCtag(id, "u", "ctag-2");
        assertEquals("ctag-2", calendars.getCalendarCTag(HREF));
        // The color is passed as a decimal string and stored as an int; -16776961 read as a 32-bit
        // int is 0xFF0000FF, the value checked below.
        calendars.upCalendarInfo(id, "u", type, "Home", "-16776961", "", HOME);
        Cursor cur = context.getContentResolver().query(Calendars.CONTENT_URI,
                new String[]{Calendars.CALENDAR_DISPLAY_NAME, Calendars.CALENDAR_COLOR}, null, null, null);
        // Only one calendar row exists, so the first row is the one just updated.
        cur.moveToFirst();
        assertEquals("Home", cur.getString(0));
        assertEquals(0xFF0000FF, cur.getInt(1));
        cur.close();

        // Only calendars whose stored home matches are listed; another home gives an empty list.
        assertEquals("[" + HREF + "]", calendars.getLocalHrefs(HOME).toString());
        assertTrue(calendars.getLocalHrefs("/2/calendars/").isEmpty());
        // Deleting by row id removes the calendar from both the existence check and the href
        // listing.
        calendars.deleteCalendarById(id);
        assertTrue(calendars.isCalendarNOTExist("u", type, HREF));
        assertTrue(calendars.getLocalHrefs(HOME).isEmpty());
    }

    @Test
    public void eventKeepsItsAttendeesAndAlarms() {
        // The event row needs a calendar row to belong to.
        int calendarId = createCalendar();
        ParseVEvents parse = new ParseVEvents();
        // The text holds an organizer, two attendees and three alarms: a relative trigger of 15
        // minutes before, an absolute date-time trigger, and a relative trigger of one day before.
        parse.setRawCalendarData("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:test\r\nBEGIN:VEVENT\r\n"
                + "UID:ev-1\r\nDTSTAMP:20240101T000000Z\r\nDTSTART:20240105T100000Z\r\nDTEND:20240105T110000Z\r\n"
                + "SUMMARY:Meeting\r\nORGANIZER;CN=Boss:mailto:boss@example.com\r\n"
                + "ATTENDEE;CN=Ann;ROLE=REQ-PARTICIPANT;PARTSTAT=ACCEPTED:mailto:ann@example.com\r\n"
                + "ATTENDEE;ROLE=OPT-PARTICIPANT;PARTSTAT=NEEDS-ACTION:mailto:bob@example.com\r\n"
                + "BEGIN:VALARM\r\nACTION:DISPLAY\r\nDESCRIPTION:x\r\nTRIGGER:-PT15M\r\nEND:VALARM\r\n"
                + "BEGIN:VALARM\r\nACTION:DISPLAY\r\nDESCRIPTION:x\r\nTRIGGER;VALUE=DATE-TIME:19760401T005545Z\r\nEND:VALARM\r\n"
                + "BEGIN:VALARM\r\nACTION:DISPLAY\r\nDESCRIPTION:x\r\nTRIGGER:-P1D\r\nEND:VALARM\r\n"
                + "END:VEVENT\r\nEND:VCALENDAR\r\n");
        parse.setCalendarId(calendarId);
        parse.setRawUri(HREF + "ev-1.ics");
        // The ETag keeps its surrounding quotes, as HTTP sends ETag values.
        parse.setEtag("\"e1\"");

        EventProvider events = EventProvider.getInstance(context, "u");
        // The returned row id is what updateEvent and creatICalendar take.
        long id = events.insertEvent(parse, true);
        // storing the same event again replaces its attendees and reminders
        events.updateEvent(id, parse, true);

        // creatICalendar rebuilds an iCalendar from the stored rows; its first VEVENT is the
        // stored event.
        VEvent out = (VEvent) events.creatICalendar(id, 0, "ev-1").getComponents("VEVENT").get(0);
        ArrayList<String> attendees = new ArrayList<String>();
        // Attendees come back once each, in their original order and with CN, ROLE and PARTSTAT
        // intact, so the second store did not duplicate them.
        for (Object o : out.getProperties(Property.ATTENDEE)) {
            attendees.add(((Property) o).toString().trim());
        }
        assertEquals("[ATTENDEE;CN=Ann;ROLE=REQ-PARTICIPANT;PARTSTAT=ACCEPTED:mailto:ann@example.com, "
                + "ATTENDEE;ROLE=OPT-PARTICIPANT;PARTSTAT=NEEDS-ACTION:mailto:bob@example.com]", attendees.toString());
        // the fixed date-time trigger gives no reminder
        ArrayList<String> triggers = new ArrayList<String>();
        for (Object o : out.getAlarms()) {
            triggers.add(((VAlarm) o).getTrigger().getValue());
        }
        // The one-day trigger comes back in minutes: 24 × 60 = 1440, so -P1D is written as
        // -PT1440M.
        assertEquals("[-PT15M, -PT1440M]", triggers.toString());

        // the organizer is kept as the event's organizer row
        Cursor cur = context.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI, null,
                CalendarContract.Attendees.ATTENDEE_RELATIONSHIP + " = ?",
                new String[]{String.valueOf(CalendarContract.Attendees.RELATIONSHIP_ORGANIZER)}, null);
        // Exactly one organizer row after both insert and update, so the update did not add a
        // second.
        assertEquals(1, cur.getCount());
        cur.moveToFirst();
        assertEquals("boss@example.com", cur.getString(cur.getColumnIndex(CalendarContract.Attendees.ATTENDEE_EMAIL)));
        cur.close();
    }
}
