/*
 * Tests of the time helpers in Utilities and of code built on them: ParseVEvents,
 * BaseRepeatModel's next due date and Task's due buckets. setUp fixes the default zone to New York
 * and tearDown restores it, because many expected strings shift with the zone. In January New York
 * is UTC-5, so 09:00 local is 14:00Z. ICS holds one daily event with an EXDATE and an override,
 * and two tests use it. Where a test changes the locale, it restores it in a finally block.
 */
package com.dalnelia.tran.calendar.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalnelia.tran.calendar.model.ParseVEvents;
import com.dalnelia.tran.task.model.Task;
import com.dalnelia.tran.task.model.TaskTime;
import com.dalnelia.tran.task.repeat.BaseRepeatModel;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.property.LastModified;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The time rules sync and the task screens rest on, through the code that uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	/**
	 * A daily master starting 2024-01-08 09:00 New York that excludes Jan 10, plus an override
	 * with the same UID that moves Jan 11 to 10:00; lines end in CRLF as iCalendar requires.
	 */
	private static final String ICS = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n"
			+ "BEGIN:VEVENT\r\nUID:E1\r\nDTSTAMP:20240101T000000Z\r\nLAST-MODIFIED:20240105T120000Z\r\n"
			+ "DTSTART;TZID=America/New_York:20240108T090000\r\nDTEND;TZID=America/New_York:20240108T100000\r\n"
			+ "RRULE:FREQ=DAILY\r\nEXDATE;TZID=America/New_York:20240110T090000\r\nSUMMARY:Standup\r\nEND:VEVENT\r\n"
			+ "BEGIN:VEVENT\r\nUID:E1\r\nDTSTAMP:20240101T000000Z\r\nRECURRENCE-ID;TZID=America/New_York:20240111T090000\r\n"
			+ "DTSTART;TZID=America/New_York:20240111T100000\r\nDTEND;TZID=America/New_York:20240111T110000\r\n"
			+ "SUMMARY:Standup moved\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
	private TimeZone savedZone;

	@Before
	public void setUp() {
		savedZone = TimeZone.getDefault();
		// Without a fixed zone, the device-time results (such as the 04:00 next-due case) and the
		// bucket boundaries would depend on the machine running the tests.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
	}

	@After
	public void tearDown() {
		// Restored so this class does not change the zone of tests that run after it.
		TimeZone.setDefault(savedZone);
	}

	@Test
	public void lastModifiedOrderDecidesWhichCopyWins() throws Exception {
		// server: the event's LAST-MODIFIED; client: stored from an HTTP Date header after a PUT
		String server = Utilities.getLastModified(new CalendarBuilder().build(new StringReader(ICS)));
		// The event's LAST-MODIFIED comes back unchanged as iCal UTC text.
		assertEquals("20240105T120000Z", server);
		// HTTP date to iCal text: "Fri, 05 Jan 2024 11:59:59 GMT" becomes "20240105T115959Z".
		String older = Utilities.getLastModifiedIcalTime("Fri, 05 Jan 2024 11:59:59 GMT");
		String same = Utilities.getLastModifiedIcalTime("Fri, 05 Jan 2024 12:00:00 GMT");
		assertEquals("20240105T115959Z", older);
		// Server one second newer gives a positive result; identical times give 0.
		assertTrue(Utilities.compareLastModifiedTime(server, older) > 0);
		assertEquals(0, Utilities.compareLastModifiedTime(server, same));
		// The reverse conversion turns iCal UTC back into the HTTP date form.
		assertEquals("Fri, 05 Jan 2024 12:00:00 GMT", Utilities.getLastModifiedTextTime(server));
		// a client with no time is older; a server with none is older than a client time
		assertTrue(Utilities.compareLastModifiedTime(server, "") > 0);
		// A null server time compares below a real client time, so the client copy wins.
		assertTrue(Utilities.compareLastModifiedTime(null, same) < 0);
		// what EventProvider writes as LAST-MODIFIED / CREATED must be iCal UTC
		new LastModified(Utilities.getCurrentIcalTimeGMT(true));
	}

	@Test
	public void exdatesGoToGmtAndBackToTheEventZone() {
		ParseVEvents parsed = new ParseVEvents();
		// getExdates lists GMT times each followed by a comma, override first: 09:00 New York on
		// Jan 11 and Jan 10 both become 14:00Z.
		parsed.setRawCalendarData(ICS);
		// override's RECURRENCE-ID first, then the master's EXDATE, both in GMT
		assertEquals("20240111T140000Z,20240110T140000Z,", parsed.getExdates());
		// EventProvider's export: stored GMT text -> local time in the event's zone
		long ms = Utilities.getTimeMiliSecondInGMT("20240110T140000Z");
		// 14:00Z shown in New York is 09:00; with the flag false the text is local, with no Z.
		assertEquals("20240110T090000", Utilities.getICalTimeMiliSecondInCustomTimeZone(ms, "America/New_York", false));
		// all-day rows sit at midnight GMT and come back as the same date
		long day = Utilities.getTimeMiliSecondInGMT("20240110");
		// 1704844800000 ms is 2024-01-10 00:00 UTC, so a date-only string is read as midnight GMT,
		// not midnight New York.
		assertEquals(1704844800000L, day);
		// With a null zone and the flag true, the same date comes back even though the default
		// zone is five hours behind.
		assertEquals("20240110", Utilities.getICalTimeMiliSecondInCustomTimeZone(day, null, true));
		// Nine hours after that midnight, shown in GMT, is 09:00 on the same date.
		assertEquals("20240110T090000", Utilities.getICalTimeMiliSecondInCustomTimeZone(day + 9 * 3600000L, "GMT", false));
	}

	@Test
	public void nextDueDateOfEachDueForm() {
		// INTERVAL=2 adds two days, Jan 10 to Jan 12, and keeps the time.
		assertEquals("20240112T090000", new BaseRepeatModel("FREQ=DAILY;INTERVAL=2", "20240110T090000").getNextDueDate());
		// a GMT due time is read as GMT and written back in device time (New York, -5h)
		assertEquals("20240111T040000", new BaseRepeatModel("FREQ=DAILY", "20240110T090000Z").getNextDueDate());
		// Wednesday, no later BYDAY this week: next week's Monday
		assertEquals("20240115T000000", new BaseRepeatModel("FREQ=WEEKLY;BYDAY=MO,WE", "20240110").getNextDueDate());
		// Jan 31 plus one month in leap year 2024 is clamped to Feb 29.
		assertEquals("20240229T000000", new BaseRepeatModel("FREQ=MONTHLY", "20240131").getNextDueDate());
		// listed days past the month's end: the next listed day that month has, else its last day
		assertEquals("20250330T000000", new BaseRepeatModel("FREQ=MONTHLY;BYMONTHDAY=30", "20250210").getNextDueDate());
		// February 2025 has no 31st, so from Jan 31 the result is its last day, the 28th.
		assertEquals("20250228T000000", new BaseRepeatModel("FREQ=MONTHLY;BYMONTHDAY=31", "20250131").getNextDueDate());
		// weeks starting Monday: a Sunday's next weekday still lies after it
		Locale saved = Locale.getDefault();
		// Germany starts weeks on Monday; Jan 14, 2024 is a Sunday, and the next listed weekday
		// must still be the 15th.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("20240115T000000", new BaseRepeatModel("FREQ=WEEKLY;BYDAY=MO,WE", "20240114").getNextDueDate());
		} finally {
			Locale.setDefault(saved);
		}
	}

	@Test
	public void taskDueBuckets() {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		// One second past today's midnight puts the time inside today, clear of the exact day
		// boundary.
		day.set(Calendar.SECOND, 1);
		assertEquals(TaskTime.TIME.TODAY, task(Utilities.getICalTimeMiliSecond(day, false)).getTaskTime());
		// Both forms that getICalTimeMiliSecond gives for the flag fall in TODAY.
		assertEquals(TaskTime.TIME.TODAY, task(Utilities.getICalTimeMiliSecond(day, true)).getTaskTime());
		assertEquals(TaskTime.TIME.NO_DATE, task("").getTaskTime());

		day.add(Calendar.DAY_OF_YEAR, -1);
		Task yesterday = task(Utilities.getICalTimeMiliSecond(day, false));
		// Yesterday is OVERDUE, but setting 100 percent complete clears isOverdue.
		assertEquals(TaskTime.TIME.OVERDUE, yesterday.getTaskTime());
		assertTrue(yesterday.isOverdue());
		yesterday.setPercentCompleted("100");
		assertFalse(yesterday.isOverdue());

		day.add(Calendar.DAY_OF_YEAR, 2);
		day.set(Calendar.HOUR_OF_DAY, 12);
		Task tomorrow = task(Utilities.getICalTimeMiliSecond(day, false));
		// Tomorrow at noon is TOMORROW unless it falls in the next year (a run on Dec 31), in
		// which case it is LATER.
		assertEquals(day.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)
				? TaskTime.TIME.TOMORROW : TaskTime.TIME.LATER, tomorrow.getTaskTime());
		assertFalse(tomorrow.isOverdue());

		day.add(Calendar.YEAR, 2);
		// Two years ahead is always LATER.
		assertEquals(TaskTime.TIME.LATER, task(Utilities.getICalTimeMiliSecond(day, false)).getTaskTime());
	}

	@Test
	public void priorityMarks() {
		// Priority "1" gives three marks, "5" two and "9" one; "0" and empty give none.
		assertEquals("!!!", Utilities.getPriority("1"));
		assertEquals("!!", Utilities.getPriority("5"));
		assertEquals("!", Utilities.getPriority("9"));
		assertEquals("", Utilities.getPriority("0"));
		assertEquals("", Utilities.getPriority(""));
	}

	/**
	 * Builds a task whose due text is the only variable; the other arguments are fixed.
	 */
	private static Task task(String due) {
		return new Task(1, "Pay rent", due, "", "", "T1");
	}
}
