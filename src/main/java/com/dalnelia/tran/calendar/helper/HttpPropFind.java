/*
 * Request for the WebDAV PROPFIND method; the entity-enclosing base lets a body go with it, and
 * the URI is set with setURI.
 */
package com.dalnelia.tran.calendar.helper;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpPropFind extends HttpEntityEnclosingRequestBase implements HttpUriRequest{


    @Override
    public String getMethod() {
        return "PROPFIND";
    }
}
