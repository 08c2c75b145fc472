/*
 * Apache HttpClient request that sends PUT with an optional body from the entity-enclosing base;
 * the target is set with setURI.
 */
package com.dalnelia.tran.calendar.helper;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpPut extends HttpEntityEnclosingRequestBase implements HttpUriRequest {

    @Override
    public String getMethod() {
        return "PUT";
    }
}
