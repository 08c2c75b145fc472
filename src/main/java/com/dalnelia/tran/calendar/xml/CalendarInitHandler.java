/*
 * SAX handler that builds DavCalendar entries. For each response it gathers href, display name,
 * color and ctag. At the closing response tag it adds a calendar if resourcetype held a caldav
 * calendar. The fields hold the current response only and are reset at each response start.
 */
package com.dalnelia.tran.calendar.xml;

import com.dalnelia.tran.calendar.model.DavCalendar;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.net.URI;
import java.util.ArrayList;

/**
 * Reads a Depth 1 PROPFIND answer on a calendar home. Only responses whose resourcetype holds a
 * caldav calendar become a DavCalendar; the home itself, inbox, outbox and other collections are
 * left out.
 */
public class CalendarInitHandler extends DefaultHandler {
	private static final String DAV = "DAV:";
	private static final String CALDAV = "urn:ietf:params:xml:ns:caldav";
	private static final String CS = "http://calendarserver.org/ns/";
	private static final String ICAL = "http://apple.com/ns/ical/";
	public ArrayList<DavCalendar> calendars = new ArrayList<DavCalendar>();
	private URI home;
	private StringBuilder text = new StringBuilder();
	private boolean inPropstat = false;
	private boolean inResourceType = false;
	private boolean isCalendar = false;
	private String href;
	private String displayName;
	private String color;
	private String ctag;

	public CalendarInitHandler(URI home) {
		this.home = home;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Reset on each start tag, so value in endElement holds only the innermost element's text.
		text.setLength(0);
		if (DAV.equals(uri)) {
			if ("response".equals(localName)) {
				// Clearing these per response keeps one calendar's name, color or ctag from
				// carrying into the next.
				href = null;
				displayName = null;
				color = null;
				ctag = null;
				isCalendar = false;
			} else if ("propstat".equals(localName)) {
				inPropstat = true;
			} else if ("resourcetype".equals(localName)) {
				inResourceType = true;
			}
		} else if (inResourceType && CALDAV.equals(uri) && "calendar".equals(localName)) {
			isCalendar = true;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String value = text.toString().trim();
		if (DAV.equals(uri)) {
			// The response's own href sits outside propstat; any href inside a property is
			// skipped.
			if ("href".equals(localName) && !inPropstat) {
				href = value;
			} else if ("displayname".equals(localName)) {
				displayName = value;
			} else if ("resourcetype".equals(localName)) {
				inResourceType = false;
			} else if ("propstat".equals(localName)) {
				inPropstat = false;
			} else if ("response".equals(localName) && isCalendar) {
				DavCalendar calendar = new DavCalendar();
				calendar.setRawUri(href);
				calendar.setHomeURI(home.resolve(href));
				calendar.setCalendarDisplayName(displayName);
				calendar.setCalendarColor(color);
				calendar.setCalendarCtag(ctag);
				calendars.add(calendar);
			}
		} else if (ICAL.equals(uri) && "calendar-color".equals(localName)) {
			color = value;
		} else if (CS.equals(uri) && "getctag".equals(localName)) {
			ctag = value;
		}
	}
}
