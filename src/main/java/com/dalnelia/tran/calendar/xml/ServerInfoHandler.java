/*
 * SAX handler that finds principal URLs on a server root; callers read currentUserPrincipal and
 * principalUrl after parsing.
 */
package com.dalnelia.tran.calendar.xml;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a PROPFIND answer on the server root: the hrefs inside DAV:current-user-principal and
 * DAV:principal-URL, each null when absent.
 */
public class ServerInfoHandler extends DefaultHandler {
	private static final String DAV = "DAV:";
	public String currentUserPrincipal = null;
	public String principalUrl = null;
	private boolean inCurrentUserPrincipal = false;
	private boolean inPrincipalUrl = false;
	private StringBuilder text = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Reset at each start tag, so text holds only the innermost element's characters.
		text.setLength(0);
		if (!DAV.equals(uri))
			return;
		if ("current-user-principal".equals(localName))
			inCurrentUserPrincipal = true;
		else if ("principal-URL".equals(localName))
			inPrincipalUrl = true;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (!DAV.equals(uri))
			return;
		// An href is taken only while one of the two flags is open; when current-user-principal is
		// open, it wins.
		if ("href".equals(localName)) {
			if (inCurrentUserPrincipal)
				currentUserPrincipal = text.toString().trim();
			else if (inPrincipalUrl)
				principalUrl = text.toString().trim();
		} else if ("current-user-principal".equals(localName)) {
			// Clearing the flag stops later hrefs elsewhere in the answer from overwriting the
			// value.
			inCurrentUserPrincipal = false;
		} else if ("principal-URL".equals(localName)) {
			inPrincipalUrl = false;
		}
	}
}
