/*
 * SAX handler that collects event data from a multiget answer. For each response it keeps href,
 * ETag, last-modified and calendar-data. At the closing response tag it builds a ParseVEvents and
 * adds it to events when getEvents is not null.
 */
package com.dalnelia.tran.calendar.xml;

import android.text.TextUtils;

import com.dalnelia.tran.calendar.model.ParseVEvents;
import com.dalnelia.tran.calendar.util.Utilities;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.net.URI;
import java.util.ArrayList;

/**
 * Reads a calendar-multiget REPORT answer: one ParseVEvents per response that carries
 * calendar-data (a 404 response for a vanished href has none) that parses.
 */
public class CalendarListHandler extends DefaultHandler {
	private static final String DAV = "DAV:";
	private static final String CALDAV = "urn:ietf:params:xml:ns:caldav";
	public ArrayList<ParseVEvents> events = new ArrayList<ParseVEvents>();
	private URI home;
	private StringBuilder text = new StringBuilder();
	private boolean inPropstat = false;
	private String href;
	private String etag;
	private String calendarData;
	private String lastModified;

	public CalendarListHandler(URI home) {
		this.home = home;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Only the innermost element's text is kept, as it is cleared at every start tag.
		text.setLength(0);
		if (!DAV.equals(uri))
			return;
		if ("response".equals(localName)) {
			href = null;
			etag = null;
			calendarData = null;
			lastModified = null;
		} else if ("propstat".equals(localName)) {
			inPropstat = true;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// calendar-data is in the caldav namespace, so it is caught before the DAV-only filter
		// below.
		if (CALDAV.equals(uri) && "calendar-data".equals(localName)) {
			calendarData = text.toString().trim();
		}
		if (!DAV.equals(uri))
			return;
		// The response href lies outside propstat; hrefs inside it are ignored.
		if ("href".equals(localName) && !inPropstat) {
			href = text.toString().trim();
		} else if ("getetag".equals(localName)) {
			etag = text.toString().trim();
		} else if ("getlastmodified".equals(localName)) {
			lastModified = text.toString().trim();
		} else if ("propstat".equals(localName)) {
			inPropstat = false;
		} else if ("response".equals(localName) && !TextUtils.isEmpty(calendarData)) {
			ParseVEvents event = new ParseVEvents();
			event.setRawUri(href);
			// A relative href is made absolute against home.
			event.setHomeURI(home.resolve(href));
			// The href also serves as the event's UUID.
			event.setEventUUID(href);
			event.setEtag(etag);
			event.setRawCalendarData(calendarData);
			if (!TextUtils.isEmpty(lastModified))
				event.setLastModified(Utilities.getLastModifiedIcalTime(lastModified));
			if (event.getEvents() != null)
				events.add(event);
		}
	}
}
