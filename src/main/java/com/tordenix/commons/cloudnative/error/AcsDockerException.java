/*
 * Checked exception with an optional message and cause, both passed straight to Exception.
 */
package com.tordenix.commons.cloudnative.error;

public class AcsDockerException extends Exception{
    public AcsDockerException() {
    }

    public AcsDockerException(String message) {
        super(message);
    }

    public AcsDockerException(String message, Throwable cause) {
        super(message, cause);
    }
}
