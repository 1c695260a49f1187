package com.tordenix.commons.log;

import org.apache.logging.log4j.Logger;

/**
 * An ILog that writes to a log4j logger.
 */
public class ILogLog4jAdapter implements ILog {
    private final Logger logger;

    public ILogLog4jAdapter(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void debug(String message) {
        // Written only when the logger's level allows debug.
        logger.debug(message);
    }

    @Override
    public void warn(String message) {
        logger.warn(message);
    }

    @Override
    public void error(String message) {
        logger.error(message);
    }

    @Override
    public void error(Throwable throwable) {
        // The message may be null; the throwable still goes to log4j, so its stack trace is kept.
        logger.error(throwable.getMessage(), throwable);
    }
}
