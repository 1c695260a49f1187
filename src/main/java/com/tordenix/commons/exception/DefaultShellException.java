/*
 * Checked exception offering the three usual Exception constructors: no arguments, a message, or a
 * message with cause.
 */
package com.tordenix.commons.exception;

public class DefaultShellException extends Exception {
    public DefaultShellException() {
        super();
    }

    public DefaultShellException(String message) {
        super(message);
    }

    public DefaultShellException(String message, Throwable cause) {
        super(message, cause);
    }
}
