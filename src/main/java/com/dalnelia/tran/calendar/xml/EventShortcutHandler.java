/*
 * SAX handler that turns each member response into an EventShortcut tied to the given calendar,
 * carrying its href and ETag. The shortcuts build up in the public eventShortcuts list.
 */
package com.dalnelia.tran.calendar.xml;

import android.text.TextUtils;

import com.dalnelia.tran.calendar.model.DavCalendar;
import com.dalnelia.tran.calendar.model.EventShortcut;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * Reads a Depth 1 getetag PROPFIND answer on a collection: one EventShortcut per member that has
 * an ETag; the collection's own response is left out.
 */
public class EventShortcutHandler extends DefaultHandler {
	private static final String DAV = "DAV:";
	public ArrayList<EventShortcut> eventShortcuts = new ArrayList<EventShortcut>();
	private DavCalendar calendar;
	private StringBuilder text = new StringBuilder();
	private boolean inPropstat = false;
	private String href;
	private String etag;

	public EventShortcutHandler(DavCalendar calendar) {
		this.calendar = calendar;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Text is cleared at every start tag, so only the innermost element's characters remain.
		text.setLength(0);
		if (!DAV.equals(uri))
			return;
		if ("response".equals(localName)) {
			href = null;
			etag = null;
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
		if (!DAV.equals(uri))
			return;
		// Only the response href outside propstat counts.
		if ("href".equals(localName) && !inPropstat) {
			href = text.toString().trim();
		} else if ("getetag".equals(localName)) {
			etag = text.toString().trim();
		} else if ("propstat".equals(localName)) {
			inPropstat = false;
		} else if ("response".equals(localName) && !TextUtils.isEmpty(etag) && !isCollection(href)) {
			EventShortcut shortcut = new EventShortcut(calendar);
			shortcut.setRawUri(href);
			shortcut.setEventUUID(href);
			shortcut.setEtag(etag);
			eventShortcuts.add(shortcut);
		}
	}

	private boolean isCollection(String href) {
		return href.equals(calendar.getRawUri()) || calendar.getHomeURI().resolve(href).equals(calendar.getHomeURI());
	}
}
