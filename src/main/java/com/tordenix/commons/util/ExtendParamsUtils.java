/*
 * Hands one object per thread from a writer to a later reader without passing it through method
 * parameters.
 */
package com.tordenix.commons.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExtendParamsUtils {
    private static final ThreadLocal<Object> THREAD_LOCAL = new ThreadLocal<>();
    private static final Logger LOGGER = LogManager.getLogger(ExtendParamsUtils.class);

    public static void writeParams(Object object) {
        // Replaces any value this thread stored before.
        THREAD_LOCAL.set(object);
    }

    public static <T> T readParams(Class<T> clazz) {
        Object object = THREAD_LOCAL.get();
        T result;
        try {
            // Returns null when this thread stored nothing or stored an object that is not an
            // instance of clazz; the cast failure is logged.
            result = clazz.cast(object);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            result = null;
        }
        return result;
    }

    public static void clean() {
        // After this, readParams on the same thread returns null until writeParams is called
        // again.
        THREAD_LOCAL.remove();
    }
}
