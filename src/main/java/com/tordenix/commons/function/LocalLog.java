package com.tordenix.commons.function;

/**
 * The caller's log.
 */
public interface LocalLog {
    /**
     * Records the message together with the exception behind it.
     */
    void log(String message, Exception e);
}
