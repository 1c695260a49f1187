package com.tordenix.commons.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ILog for the tests: keeps each line as "level message".
 */
public class RecordingLog implements ILog {
    /**
     * Synchronized because fun's output is appended from other threads while a test reads the
     * list.
     */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    public void info(String message) {
        lines.add("info " + message);
    }

    public void debug(String message) {
        lines.add("debug " + message);
    }

    public void warn(String message) {
        lines.add("warn " + message);
    }

    public void error(String message) {
        lines.add("error " + message);
    }

    public void error(Throwable throwable) {
        // Keeps only the throwable's toString, which is its class name and message, not its stack
        // trace.
        lines.add("error " + throwable);
    }
}
