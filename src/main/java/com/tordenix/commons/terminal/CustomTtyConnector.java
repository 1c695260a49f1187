/*
 * Terminal connector that also exposes its raw input and output streams and applies a pending
 * resize on demand.
 */
package com.tordenix.commons.terminal;

import com.jediterm.terminal.TtyConnector;

import java.io.InputStream;
import java.io.OutputStream;

public interface CustomTtyConnector extends TtyConnector {
    InputStream getInputStream();

    OutputStream getOutputStream();

    void resizeImmediately();
}
