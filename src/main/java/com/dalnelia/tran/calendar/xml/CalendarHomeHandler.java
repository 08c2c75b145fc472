/*
 * SAX handler that collects calendar home URLs; callers parse with it and then read the public
 * calendarHomeSet list.
 */
package com.dalnelia.tran.calendar.xml;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a PROPFIND answer on the principal: each href inside caldav calendar-home-set, resolved
 * against the principal URI.
 */
public class CalendarHomeHandler extends DefaultHandler {
	private static final String DAV = "DAV:";
	private static final String CALDAV = "urn:ietf:params:xml:ns:caldav";
	public List<URI> calendarHomeSet = new ArrayList<URI>();
	private URI principal;
	private boolean inHomeSet = false;
	private StringBuilder text = new StringBuilder();

	public CalendarHomeHandler(URI principal) {
		this.principal = principal;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Clearing on every start tag leaves only the text of the innermost element; characters
		// may arrive in several chunks, hence the append.
		text.setLength(0);
		if (CALDAV.equals(uri) && "calendar-home-set".equals(localName))
			inHomeSet = true;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// The uri and localName arguments are filled only when the parser is namespace-aware;
		// without that, nothing here matches.
		if (CALDAV.equals(uri) && "calendar-home-set".equals(localName))
			inHomeSet = false;
		else if (inHomeSet && DAV.equals(uri) && "href".equals(localName))
			calendarHomeSet.add(principal.resolve(text.toString().trim()));
	}
}
