/*
 * Request for the REPORT method; the entity-enclosing base lets a query body go with it, and the
 * URI is set with setURI.
 */
package com.dalnelia.tran.calendar.helper;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpReport extends HttpEntityEnclosingRequestBase implements HttpUriRequest{

    @Override
    public String getMethod() {
        return "REPORT";
    }
}
