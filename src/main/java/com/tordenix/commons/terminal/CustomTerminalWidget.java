package com.tordenix.commons.terminal;

import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.ui.JediTermWidget;

/**
 * The terminal panel of an SSH connection, started on the connector it is given.
 */
public class CustomTerminalWidget extends JediTermWidget {

    public CustomTerminalWidget(TtyConnector ttyConnector) {
        // The connector must be set before start, which begins the session on it.
        setTtyConnector(ttyConnector);
        start();
    }
}
