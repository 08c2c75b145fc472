/*
 * Checked exception that carries only a message, so callers must catch it or declare it.
 */
package com.dalnelia.tran.calendar.exception;

public class AccountAlreadyAddException extends Exception {
    public AccountAlreadyAddException(String message) {
        super(message);
    }
}
