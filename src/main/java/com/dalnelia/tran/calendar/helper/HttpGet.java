/*
 * Apache HttpClient request that sends GET and, through the entity-enclosing base, may carry a
 * body; the target is set with setURI.
 */
package com.dalnelia.tran.calendar.helper;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpGet extends  HttpEntityEnclosingRequestBase implements HttpUriRequest {

    @Override
    public String getMethod() {
        return "GET";
    }
}
