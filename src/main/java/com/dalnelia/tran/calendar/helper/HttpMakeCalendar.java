/*
 * Request for the CalDAV MKCALENDAR method; the entity-enclosing base lets it carry a body, and
 * the target URI is set with setURI.
 */
package com.dalnelia.tran.calendar.helper;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpMakeCalendar extends HttpEntityEnclosingRequestBase implements HttpUriRequest {
    @Override
    public String getMethod() {
        return "MKCALENDAR";
    }
}
