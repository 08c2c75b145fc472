/*
 * Stand-in for the Play in-app billing helper's IabResult (the app's package
 * com.dalnelia.tran.calendar.iap, whose billing client no registry here serves): the outcome of a
 * billing call, a response code (0 = success) and a message.
 */
package com.dalnelia.tran.calendar.iap;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // Shows the bare response code; the real class gives its description instead.
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
