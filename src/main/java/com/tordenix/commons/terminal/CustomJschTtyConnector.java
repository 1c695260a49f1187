package com.tordenix.commons.terminal;

import com.tordenix.commons.ssh.SshDaemonType;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.Session;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Connector that runs an interactive xterm shell over an already connected JSch session; the
 * JSch twin of CustomSshjTtyConnector.
 */
public class CustomJschTtyConnector implements CustomTtyConnector {

    private static Logger logger = LogManager.getLogger(CustomJschTtyConnector.class);

    private final Session session;
    private ChannelShell channel;
    private InputStream myInputStream = null;
    private OutputStream myOutputStream = null;
    private InputStreamReader myInputStreamReader;
    private Dimension myPendingTermSize;
    private Dimension myPendingPixelSize;

    /**
     * Set once init ends, even on failure, so waitFor does not spin on a connector whose channel
     * never opened.
     */
    private AtomicBoolean isInitiated = new AtomicBoolean(false);

    /**
     * Opens the shell during construction, so the session must already be connected.
     */
    public CustomJschTtyConnector(Session session) {
        this.session = session;
        init();
    }

    private void init() {
        try {
            if (!session.isConnected()) {
                throw new RuntimeException("not connected");
            }
            channel = (ChannelShell) session.openChannel("shell");
            // LANG is sent only when SshDaemonType.isSupport is false for the server version. It
            // mirrors the local LANG, or en_US.UTF-8 if unset.
            if (!SshDaemonType.isSupport(session.getServerVersion())) {
                String envLang = System.getenv().get("LANG");
                channel.setEnv("LANG", envLang != null ? envLang : "en_US.UTF-8");
            }
            // Starts at 80x24 cells and 640x480 pixels until a resize comes.
            channel.setPtyType("xterm", 80, 24, 640, 480);
            myInputStream = channel.getInputStream();
            myOutputStream = channel.getOutputStream();
            // Output is always decoded as UTF-8, matching the UTF-8 encoding in write.
            myInputStreamReader = new InputStreamReader(myInputStream, StandardCharsets.UTF_8);
            // The streams are fetched before connect so output sent right after the shell opens is
            // captured.
            channel.connect();
            // Applies a size requested before the channel existed.
            resizeImmediately();
        } catch (Exception e) {
            // Any failure, including a session that is not connected, surfaces unchecked from the
            // constructor.
            throw new RuntimeException(e);
        } finally {
            isInitiated.set(true);
        }
    }

    /**
     * Does not close the session.
     */
    public void close() {
        if (channel != null) {
            try {
                channel.disconnect();
            } catch (Exception e) {
                logger.debug("close error", e);
            }
            // A null channel makes isConnected false and lets waitFor return.
            channel = null;
            myInputStream = null;
            myOutputStream = null;
        }
    }

    @Override
    public void resizeImmediately() {
        // Each pending size is applied once, then cleared.
        if (myPendingTermSize != null && myPendingPixelSize != null) {
            channel.setPtySize(myPendingTermSize.width, myPendingTermSize.height, myPendingPixelSize.width,
                    myPendingPixelSize.height);
            myPendingTermSize = null;
            myPendingPixelSize = null;
        }
    }

    public void resize(Dimension termWinSize, Dimension pixelSize) {
        this.myPendingTermSize = termWinSize;
        this.myPendingPixelSize = pixelSize;
        // Without a channel the size stays pending for init to apply.
        if (channel != null) {
            resizeImmediately();
        }
    }

    @Override
    public String getName() {
        return session.getUserName() + "@" + session.getHost();
    }

    @Override
    public int read(char[] buf, int offset, int length) throws IOException {
        return myInputStreamReader.read(buf, offset, length);
    }

    public void write(byte[] bytes) throws IOException {
        // Writes after close are dropped without error.
        if (myOutputStream != null) {
            myOutputStream.write(bytes);
            myOutputStream.flush();
        }
    }

    public boolean isConnected() {
        return channel != null && channel.isConnected();
    }

    @Override
    public void write(String string) throws IOException {
        this.write(string.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Polls every 100 ms until the shell closes; always returns 0.
     */
    public int waitFor() throws InterruptedException {
        // Also waits while init has not finished. Returns once close has nulled the channel or the
        // shell has ended.
        while (!isInitiated.get() || (channel != null && !channel.isClosed())) {
            Thread.sleep(100);
        }
        return 0;
    }

    @Override
    public InputStream getInputStream() {
        return myInputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return myOutputStream;
    }
}
