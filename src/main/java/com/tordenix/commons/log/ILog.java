package com.tordenix.commons.log;

import org.apache.logging.log4j.LogManager;

/**
 * Where a job reports its progress: the caller's console, or log4j.
 */
public interface ILog {

    /**
     * One shared adapter whose log4j logger is named after ILog.
     */
    ILog LOG4J = new ILogLog4jAdapter(LogManager.getLogger(ILog.class));

    void info(String message);

    void debug(String message);

    void warn(String message);

    void error(String message);

    void error(Throwable throwable);
}
