/*
 * Builds the XML body of a CalDAV calendar-multiget REPORT from a list of event shortcuts.
 */
package com.dalnelia.tran.calendar.util;

import android.text.TextUtils;

import com.dalnelia.tran.calendar.model.EventShortcut;

import java.util.List;

public class XMLResource {
	/**
	 * calendar-multiget REPORT body asking getetag, getlastmodified and calendar-data of each shortcut, named by its
	 * raw href as the server listed it.
	 */
	public static String makeGetCalendarDataRequest(List<EventShortcut> shortcuts) {
		StringBuilder data = new StringBuilder();
		data.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
				.append("<c:calendar-multiget xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">")
				.append("<d:prop><d:getetag/><d:getlastmodified/><c:calendar-data/></d:prop>");
		for (EventShortcut shortcut : shortcuts) {
			// htmlEncode escapes ampersands, angle brackets and quotes, so an href holding them
			// keeps the body well-formed. An empty list yields a request with no href.
			data.append("<d:href>").append(TextUtils.htmlEncode(shortcut.getRawUri())).append("</d:href>");
		}
		data.append("</c:calendar-multiget>");
		return data.toString();
	}
}
