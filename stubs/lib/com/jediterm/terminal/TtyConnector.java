/*
 * Stand-in for JediTerm's TtyConnector, which no registry here serves: the members this
 * library's connectors override and the stand-in widget calls.
 */
package com.jediterm.terminal;

import java.io.IOException;

/**
 * The link between a terminal widget and a process or remote shell.
 */
public interface TtyConnector {
    String getName();

    int read(char[] buf, int offset, int length) throws IOException;

    void write(String string) throws IOException;
}
