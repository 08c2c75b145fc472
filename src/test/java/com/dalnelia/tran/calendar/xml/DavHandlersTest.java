/*
 * Tests of the CalDAV SAX handlers, each fed a multistatus body built by small helpers. The bodies
 * follow the sync steps in order: principal discovery, the calendar home set, the calendar
 * collections in that home, the member list with etags, and the multiget answer with calendar
 * data. The member list also feeds XMLResource's multiget request. parse wires a handler into a
 * namespace-aware XMLReader and returns it filled, so each assert reads the handler's fields
 * directly. A final test reads a list's ctag from a depth-zero answer.
 */
package com.dalnelia.tran.calendar.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalnelia.tran.calendar.model.DavCalendar;
import com.dalnelia.tran.calendar.model.EventShortcut;
import com.dalnelia.tran.calendar.model.ParseVEvents;
import com.dalnelia.tran.calendar.util.XMLResource;
import com.dalnelia.tran.task.xml.NewTaskListHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;
import java.net.URI;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * Each handler fed a multistatus body shaped like iCloud's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class DavHandlersTest {
	/**
	 * Every propstat built by response carries a 200 status; the bodies that add 404 entries check
	 * that those entries are dropped.
	 */
	private static final String OK = "<status>HTTP/1.1 200 OK</status>";
	/**
	 * The absolute home URI; hrefs in the bodies are paths, and handlers resolve them against a
	 * base like this.
	 */
	private static final URI HOME = URI.create("https://p28-caldav.icloud.com/1234567890/calendars/");
	private static final String WORK = "/1234567890/calendars/3F2A9C1E-7B0D-4E55-A1C2-9F3E1D2B4C5A/";

	/**
	 * DAV: is the default namespace, so unprefixed elements belong to it unless they declare their
	 * own.
	 */
	private static String multistatus(String responses) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<multistatus xmlns=\"DAV:\">" + responses + "</multistatus>";
	}

	/**
	 * One response with a single 200 propstat around the given props.
	 */
	private static String response(String href, String props) {
		return "<response><href>" + href + "</href><propstat><prop>" + props + "</prop>" + OK + "</propstat></response>";
	}

	/** Parsed the way DavRequest.parseXML does. */
	private static <T extends ContentHandler> T parse(T handler, String body) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace awareness makes handlers match elements by namespace URI, so a "d:" prefix and
		// a default namespace parse alike.
		spf.setNamespaceAware(true);
		XMLReader reader = spf.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		// Parsing is synchronous, so the handler is fully filled when it is returned.
		reader.parse(new InputSource(new StringReader(body)));
		return handler;
	}

	@Test
	public void principalAndHomeSet() throws Exception {
		ServerInfoHandler info = parse(new ServerInfoHandler(), multistatus(response("/",
				"<current-user-principal><href>/1234567890/principal/</href></current-user-principal>")));
		// current-user-principal fills only currentUserPrincipal and leaves principalUrl null.
		assertEquals("/1234567890/principal/", info.currentUserPrincipal);
		assertNull(info.principalUrl);
		// A prefixed body with principal-URL fills only principalUrl, showing both the prefix
		// handling and the separate field.
		info = parse(new ServerInfoHandler(), "<d:multistatus xmlns:d=\"DAV:\"><d:response><d:href>/</d:href><d:propstat><d:prop>"
				+ "<d:principal-URL><d:href>/1234567890/principal/</d:href></d:principal-URL></d:prop></d:propstat></d:response></d:multistatus>");
		assertNull(info.currentUserPrincipal);
		assertEquals("/1234567890/principal/", info.principalUrl);

		URI principal = URI.create("https://p28-caldav.icloud.com/1234567890/principal/");
		// The home set is in the CalDAV namespace with a DAV: href inside; the path is resolved
		// against the principal URI, giving absolute HOME.
		CalendarHomeHandler homes = parse(new CalendarHomeHandler(principal), multistatus(response("/1234567890/principal/",
				"<calendar-home-set xmlns=\"urn:ietf:params:xml:ns:caldav\"><href xmlns=\"DAV:\">/1234567890/calendars/</href></calendar-home-set>")));
		assertEquals(1, homes.calendarHomeSet.size());
		assertEquals(HOME, homes.calendarHomeSet.get(0));
	}

	@Test
	public void onlyCalendarCollectionsOfTheHome() throws Exception {
		String calendarType = "<resourcetype><collection/><calendar xmlns=\"urn:ietf:params:xml:ns:caldav\"/></resourcetype>";
		// Five entries: the home itself (collection only), WORK, tasks, inbox (schedule-inbox) and
		// notification; only the two marked as calendars are kept, in document order.
		String body = multistatus(
				response("/1234567890/calendars/", "<resourcetype><collection/></resourcetype><displayname>home</displayname>")
				+ response(WORK, "<displayname>Work &amp; Play</displayname>" + calendarType
						+ "<calendar-color xmlns=\"http://apple.com/ns/ical/\">#FF2968FF</calendar-color>"
						+ "<getctag xmlns=\"http://calendarserver.org/ns/\">HwoQEgwAAB</getctag>")
				+ response("/1234567890/calendars/tasks/", calendarType + "<displayname>Reminders</displayname>"
						+ "<calendar-color xmlns=\"http://apple.com/ns/ical/\">#1BADF8</calendar-color>"
						+ "<getctag xmlns=\"http://calendarserver.org/ns/\">FT=-@RU=1</getctag>")
				+ response("/1234567890/calendars/inbox/",
						"<resourcetype><collection/><schedule-inbox xmlns=\"urn:ietf:params:xml:ns:caldav\"/></resourcetype>")
				+ response("/1234567890/calendars/notification/",
						"<resourcetype><collection/><notification xmlns=\"http://calendarserver.org/ns/\"/></resourcetype>"));
		List<DavCalendar> calendars = parse(new CalendarInitHandler(HOME), body).calendars;
		assertEquals(2, calendars.size());
		DavCalendar work = calendars.get(0);
		assertEquals(WORK, work.getRawUri());
		// The handler keeps the raw href path and also its absolute form resolved against HOME.
		assertEquals(HOME.resolve(WORK), work.getHomeURI());
		// The XML entity &amp; is decoded to "&".
		assertEquals("Work & Play", work.getCalendarDisplayName());
		// The colour text is kept exactly, including its eight-digit form.
		assertEquals("#FF2968FF", work.getCalendarRawColor());
		assertEquals("HwoQEgwAAB", work.getCalendarCtag());
		assertEquals("Reminders", calendars.get(1).getCalendarDisplayName());
	}

	@Test
	public void membersWithEtagThenMultigetOfThem() throws Exception {
		DavCalendar work = new DavCalendar();
		work.setRawUri(WORK);
		work.setHomeURI(HOME.resolve(WORK));
		// The first entry is the collection itself and the last has status 404; both are dropped,
		// leaving E1 and T1.
		String body = multistatus(response(WORK, "<getetag>\"C=7@U=x\"</getetag>")
				+ response(WORK + "E1.ics", "<getetag>\"C=11@U=abc\"</getetag>")
				+ response(WORK + "T1.ics", "<getetag>\"C=12@U=abc\"</getetag>")
				+ "<response><href>" + WORK + "nothing.ics</href><propstat><prop><getetag/></prop>"
				+ "<status>HTTP/1.1 404 Not Found</status></propstat></response>");
		List<EventShortcut> shortcuts = parse(new EventShortcutHandler(work), body).eventShortcuts;
		assertEquals(2, shortcuts.size());
		assertEquals(WORK + "E1.ics", shortcuts.get(0).getRawUri());
		// The UUID is the file name without ".ics"; the etag keeps its quotes.
		assertEquals("E1", shortcuts.get(0).getEventUUID());
		assertEquals("\"C=11@U=abc\"", shortcuts.get(0).getEtag());
		// Each shortcut points back to the DavCalendar passed to the handler.
		assertEquals(work, shortcuts.get(1).getDavCalendar());

		String request = XMLResource.makeGetCalendarDataRequest(shortcuts);
		// The request is a calendar-multiget naming each member href.
		assertTrue(request.contains("calendar-multiget") && request.contains("<d:href>" + WORK + "T1.ics</d:href>"));

		String event = "BEGIN:VCALENDAR\nVERSION:2.0\nPRODID:-//x//EN\nBEGIN:VEVENT\nUID:E1\nDTSTAMP:20240101T000000Z\n"
				+ "DTSTART:20240110T140000Z\nSUMMARY:Dentist\nEND:VEVENT\nEND:VCALENDAR\n";
		String todo = "BEGIN:VCALENDAR\nVERSION:2.0\nPRODID:-//x//EN\nBEGIN:VTODO\nUID:T1\nDTSTAMP:20240101T000000Z\n"
				+ "SUMMARY:Milk\nEND:VTODO\nEND:VCALENDAR\n";
		String data = "<calendar-data xmlns=\"urn:ietf:params:xml:ns:caldav\">";
		// E1's data sits in CDATA with a last-modified date, T1's is plain text, and gone.ics has
		// a bare 404 status with no propstat, so it is dropped.
		body = multistatus(response(WORK + "E1.ics", "<getetag>\"C=11@U=abc\"</getetag>" + data + "<![CDATA[" + event + "]]></calendar-data>"
				+ "<getlastmodified>Wed, 10 Jan 2024 14:00:00 GMT</getlastmodified>")
				+ response(WORK + "T1.ics", "<getetag>\"C=12@U=abc\"</getetag>" + data + todo + "</calendar-data>")
				+ "<response><href>" + WORK + "gone.ics</href><status>HTTP/1.1 404 Not Found</status></response>");
		List<ParseVEvents> events = parse(new CalendarListHandler(HOME.resolve(WORK)), body).events;
		assertEquals(2, events.size());
		ParseVEvents dentist = events.get(0);
		assertEquals("E1", dentist.getEventUUID());
		assertEquals("\"C=11@U=abc\"", dentist.getEtag());
		assertEquals("Dentist", dentist.getEvents().get(0).getSummary().getValue());
		// The HTTP date from getlastmodified is stored as iCal UTC text.
		assertEquals("20240110T140000Z", dentist.getLastModified());
		ParseVEvents milk = events.get(1);
		assertEquals(WORK + "T1.ics", milk.getRawUri());
		// A VTODO goes to getTodo rather than into the event list.
		assertEquals("Milk", milk.getTodo().getSummary().getValue());
		// With no getlastmodified in the response, the value stays null.
		assertNull(milk.getLastModified());
	}

	@Test
	public void ctagOfDepthZeroAnswer() throws Exception {
		// The ctag is read from the calendarserver namespace; the sync-token beside it is ignored.
		NewTaskListHandler handler = parse(new NewTaskListHandler(), multistatus(response(WORK,
				"<getctag xmlns=\"http://calendarserver.org/ns/\">FT=-@RU=2</getctag><sync-token>HwoQ</sync-token>")));
		assertEquals("FT=-@RU=2", handler.getTaskListEtag());
		// Without a getctag element the result is "" rather than null.
		assertEquals("", parse(new NewTaskListHandler(), multistatus(response(WORK, "<sync-token>HwoQ</sync-token>"))).getTaskListEtag());
	}
}
