/*
 * Keeps a debug flag in the JVM system property ACT_IS_DEBUG, so every caller in the same JVM
 * reads and writes one shared value through the synchronized accessors. It also offers a logging
 * smoke test that writes at each level, with odd arguments and under other logger names.
 */
package com.tordenix.commons.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DebugUtils {

    private static final String DEBUG_PROP_KEY = "ACT_IS_DEBUG";

    /**
     * An absent property, or any value other than a case-insensitive "true", reads as false.
     */
    public static synchronized boolean isDebug() {
        String debugStr = System.getProperty(DEBUG_PROP_KEY);
        if (debugStr == null) {
            return false;
        }
        try {
            return Boolean.parseBoolean(debugStr);
        } catch (Exception e) {
            return false;
        }
    }

    public static synchronized void setIsDebug(boolean isDebug) {
        System.setProperty(DEBUG_PROP_KEY, Boolean.toString(isDebug));
    }

    private static Logger logger = LogManager.getLogger(DebugUtils.class);

    /**
     * Writes one message per level, plus mismatched and null placeholder arguments and loggers
     * under other names, to check what the logging configuration lets through. It flips the debug
     * flag and finally restores the value it found.
     */
    public static void testLogFromCommons() {
        logger.error("test error");
        logger.error("test error with param {} {} {}", 1, "2", 3);
        logger.error("test exception with message", new IllegalArgumentException("test exception message"));
        logger.warn("test warn with param {} {} {}", 1, "2", 3);
        logger.info("test info with param {} {} {}", 1, "2", 3);
        logger.debug("test debug with param {} {} {}", 1, "2", 3);
        logger.trace("test trace with param {} {} {}", 1, "2", 3);

        Logger nonStaticLogger = LogManager.getLogger("com.alibaba.temp");
        nonStaticLogger.info("test non static logger");
        Logger invalidLogger = LogManager.getLogger("org.other.xxx");
        invalidLogger.error("test invalid logger, this should not appear!!");
        logger.info("test wrong param {} {} {}", 1, 2);
        logger.info("test null param {} {} {} {}", null, null, null, null);

        // Saved so the test leaves the shared flag as it was.
        boolean original = isDebug();
        setIsDebug(true);
        logger.debug("is in debug mode");
        setIsDebug(false);
        logger.debug("is not in debug mode, this should not appear!!");
        setIsDebug(original);
    }
}
