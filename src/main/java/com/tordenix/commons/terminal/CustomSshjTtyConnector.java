/*
 * Opens an interactive shell over an already connected SSHJ client and exposes it as a terminal
 * connector. The constructor runs init, which starts a session, asks for a PTY and a shell, and
 * wraps the shell's streams. Reads decode the shell output as UTF-8, and writes encode strings as
 * UTF-8 and flush at once. Window sizes given to resize are kept as pending values and sent to the
 * server once a shell exists. close drops the shell and streams, and waitFor polls until the shell
 * is no longer open.
 */
package com.tordenix.commons.terminal;

import com.tordenix.commons.ssh.SshDaemonType;
import com.jediterm.terminal.Questioner;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.transport.TransportException;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class CustomSshjTtyConnector implements CustomTtyConnector {

    private static Logger logger = LogManager.getLogger(CustomSshjTtyConnector.class);

    private final SSHClient sshClient;
    private Session.Shell shell;
    private InputStream myInputStream = null;
    private OutputStream myOutputStream = null;
    private InputStreamReader myInputStreamReader;
    /**
     * Pending sizes are held here until a shell exists to receive them, and are cleared once they
     * have been sent.
     */
    private Dimension myPendingTermSize;
    private Dimension myPendingPixelSize;

    /**
     * Set in init's finally block, so it becomes true even when init throws.
     */
    private AtomicBoolean isInitiated = new AtomicBoolean(false);

    public CustomSshjTtyConnector(SSHClient sshClient) {
        this.sshClient = sshClient;
        init(null);
    }

    public boolean init(Questioner questioner) {
        Session session = null;
        try {
            if (!sshClient.isConnected()) {
                // init needs a client that is already connected; it never connects by itself.
                throw new RuntimeException("not connected");
            }
            session = sshClient.startSession();
            String version = sshClient.getTransport().getServerVersion();
            boolean isSupport = SshDaemonType.isSupport(version);
            // LANG is only sent when SshDaemonType.isSupport rejects the server's version string;
            // the value comes from the local LANG, or en_US.UTF-8 when that is unset.
            if (!isSupport) {
                // 设置 LANG 环境变量，未设置时使用 en_US.UTF-8
                String envLang = System.getenv().get("LANG");
                session.setEnvVar("LANG", envLang != null ? envLang : "en_US.UTF-8");
            }
            // The PTY starts at 80 columns by 24 rows and 640 by 480 pixels, until a later resize
            // replaces it.
            session.allocatePTY("xterm", 80, 24, 640, 480, Collections.emptyMap());
            shell = session.startShell();
            myInputStream = shell.getInputStream();
            myOutputStream = shell.getOutputStream();
            myInputStreamReader = new InputStreamReader(myInputStream, StandardCharsets.UTF_8);
            // Sends any size that resize recorded while no shell existed; when nothing is pending
            // this does nothing.
            resizeImmediately();
        } catch (Exception e) {
            // closeQuietly also copes with a null session, which happens when startSession itself
            // failed.
            IOUtils.closeQuietly(session);
            throw new RuntimeException(e);
        } finally {
            isInitiated.set(true);
        }
        return true;
    }

    public void close() {
        if (shell != null) {
            try {
                shell.close();
            } catch (Exception e) {
                logger.debug("close error", e);
            }

            // Clearing these makes isConnected return false and turns write into a no-op after
            // close.
            shell = null;
            myInputStream = null;
            myOutputStream = null;
        }
    }

    @Override
    public void resizeImmediately() {
        // Both sizes must be pending; a term size without a pixel size is held back until both
        // have been given.
        if (myPendingTermSize != null && myPendingPixelSize != null) {
            try {
                shell.changeWindowDimensions(myPendingTermSize.width, myPendingTermSize.height, myPendingPixelSize.width, myPendingPixelSize.height);
            } catch (TransportException e) {
                throw new RuntimeException(e);
            }
            myPendingTermSize = null;
            myPendingPixelSize = null;
        }

    }

    public void resize(Dimension termWinSize, Dimension pixelSize) {
        this.myPendingTermSize = termWinSize;
        this.myPendingPixelSize = pixelSize;
        // With no shell yet, the size stays pending for init's call to resizeImmediately.
        if (shell != null) {
            resizeImmediately();
        }
    }

    public int read(char[] buf, int offset, int length) throws IOException {
        return myInputStreamReader.read(buf, offset, length);
    }

    public void write(byte[] bytes) throws IOException {
        if (myOutputStream != null) {
            // Flushing after every write pushes keystrokes to the server at once instead of
            // leaving them buffered.
            myOutputStream.write(bytes);
            myOutputStream.flush();
        }
    }

    public boolean isConnected() {
        return shell != null && shell.isOpen();
    }

    @Override
    public void write(String string) throws IOException {
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        this.write(bytes);
    }

    public int waitFor() throws InterruptedException {
        // 等待初始化完成且 shell 关闭
        while (!isInitiated.get() || isRunning(shell)) {
            Thread.sleep(100);
        }
        return 0;
    }

    private static boolean isRunning(Session.Shell shell) {
        return shell != null && shell.isOpen();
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
