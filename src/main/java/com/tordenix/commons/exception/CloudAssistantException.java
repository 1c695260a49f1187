/*
 * Checked exception offering the three usual Exception constructors: no arguments, a message, or a
 * message with cause.
 */
package com.tordenix.commons.exception;

public class CloudAssistantException extends Exception{
    public CloudAssistantException() {
        super();
    }

    public CloudAssistantException(String message) {
        super(message);
    }

    public CloudAssistantException(String message, Throwable cause) {
        super(message, cause);
    }
}
