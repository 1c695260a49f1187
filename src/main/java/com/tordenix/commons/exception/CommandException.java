package com.tordenix.commons.exception;

/**
 * Checked exception, so callers must catch it or declare it.
 */
public class CommandException extends Exception {
    public CommandException() {
        super();
    }

    public CommandException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so its stack trace is shown with this one.
     */
    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
