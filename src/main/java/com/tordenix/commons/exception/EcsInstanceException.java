/*
 * Checked exception with the three usual Exception constructors: no arguments, a message, or
 * message plus cause.
 */
package com.tordenix.commons.exception;

public class EcsInstanceException extends Exception {
    public EcsInstanceException(){
        super();
    }

    public EcsInstanceException(String message) {
        super(message);
    }

    public EcsInstanceException(String message, Throwable cause) {
        super(message, cause);
    }
}
