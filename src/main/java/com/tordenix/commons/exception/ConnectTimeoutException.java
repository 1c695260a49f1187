package com.tordenix.commons.exception;

/**
 * Checked exception, so callers must catch it or declare it.
 */
public class ConnectTimeoutException extends Exception {
    /**
     * Carries no message or cause; the type alone tells the timeout.
     */
    public ConnectTimeoutException() {
        super();
    }
}
