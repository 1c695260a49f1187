/*
 * Checked exception offering the three usual Exception constructors: no arguments, a message, or a
 * message with cause.
 */
package com.tordenix.commons.exception;

public class EcsInstanceOsException extends Exception {
    public EcsInstanceOsException(){
        super();
    }

    public EcsInstanceOsException(String message) {
        super(message);
    }

    public EcsInstanceOsException(String message, Throwable cause) {
        super(message, cause);
    }
}
