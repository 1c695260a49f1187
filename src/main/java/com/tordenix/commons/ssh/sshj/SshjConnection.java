package com.tordenix.commons.ssh.sshj;

import com.tordenix.commons.log.ILog;
import com.tordenix.commons.ssh.IConnection;
import com.tordenix.commons.ssh.SshUtils;
import com.tordenix.commons.terminal.CustomSshjTtyConnector;
import com.jediterm.terminal.TtyConnector;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.StreamCopier;
import net.schmizz.sshj.connection.ConnectionException;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.transport.TransportException;
import net.schmizz.sshj.xfer.FileSystemFile;
import net.schmizz.sshj.xfer.TransferListener;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs commands, shells and uploads on the last client of a chain of SSHJ clients. The clients
 * before it are the hops the manager reached it through.
 */
public class SshjConnection implements IConnection {

    private static Logger log4jLogger = LogManager.getLogger(SshjConnection.class);

    private final SSHClient client;

    private final List<SSHClient> clients;

    private Session shellSession;

    SshjConnection(List<SSHClient> clients) {
        log4jLogger.debug("SSHJ connection created");
        // The last client is the target host. The list must not be empty, or get(-1) throws.
        this.client = clients.get(clients.size() - 1);
        this.clients = clients;
    }

    @Override
    public void connect() throws Exception {
        // clients are already connected by the connection manager
    }

    @Override
    public void close() throws Exception {
        log4jLogger.debug("closing SSHJ connection");
        // Closed from the target back to the first hop, since each later client runs over a
        // connection of the one before it. One failed close does not stop the rest.
        for (int i = clients.size() - 1; i >= 0; i--) {
            try {
                clients.get(i).close();
            } catch (Exception e) {
                // close silently
            }
        }
    }

    @Override
    public boolean isClosed() {
        // Reports only on the target client.
        return !client.isConnected();
    }

    @Override
    public String execute(String cmd) throws Exception {
        return executeCustomCharset(cmd, "UTF-8");
    }

    /**
     * Returns stdout followed by stderr, both decoded in the given charset.
     */
    @Override
    public String executeCustomCharset(String cmd, String charset) throws Exception {
        log4jLogger.debug("execute command {} in SSHJ connection using charset {}", cmd, charset);
        try (Session session = client.startSession()) {
            Session.Command command = session.exec(cmd);
            // Stderr is read only once stdout reaches end of stream, so the two are concatenated,
            // not interleaved.
            String result = IOUtils.toString(command.getInputStream(), charset)
                    + IOUtils.toString(command.getErrorStream(), charset);
            // Joined after both streams are drained; the try block then closes the session.
            command.join();
            return result;
        }
    }

    /**
     * Opens a shell fed from input and printing to output; a new call replaces the old shell.
     */
    @Override
    @Deprecated
    public void createShell(InputStream in, OutputStream out) throws ConnectionException, TransportException {
        // Closing the previous shell's session first keeps at most one shell per connection.
        if (shellSession != null) {
            shellSession.close();
        }
        shellSession = client.startSession();
        shellSession.allocateDefaultPTY();
        Session.Shell shell = shellSession.startShell();
        // Two daemon threads pump input into the shell and shell output back out. Each chunk is
        // flushed so keys and prompts show at once, and the threads do not keep the JVM alive.
        new StreamCopier(in, shell.getOutputStream(), client.getTransport().getConfig().getLoggerFactory())
                .bufSize(shell.getRemoteMaxPacketSize()).keepFlushing(true).spawnDaemon("shell-in");
        new StreamCopier(shell.getInputStream(), out, client.getTransport().getConfig().getLoggerFactory())
                .bufSize(shell.getLocalMaxPacketSize()).keepFlushing(true).spawnDaemon("shell-out");
    }

    public TtyConnector createTtyConnector() {
        return new CustomSshjTtyConnector(client) {
            // Names the terminal after the remote host.
            @Override
            public String getName() {
                return client.getRemoteHostname();
            }
        };
    }

    @Override
    public void upload(String source, String dest, ILog logger) throws Exception {
        genericUpload(source, dest, logger, true);
    }

    @Override
    public void uploadToWindows(String source, String dest, ILog logger) throws Exception {
        genericUpload(source, dest, logger, false);
    }

    private void genericUpload(String source, String dest, ILog logger, boolean isLinux) throws Exception {
        logger.debug(String.format("upload to %s from %s to %s", isLinux ? "Linux" : "Windows", source, dest));
        File srcFile = new File(source);
        if (!srcFile.exists() || !srcFile.canRead()) {
            throw new Exception("source file does not exist or can not be read");
        }
        // Dest is always made a folder, so the source lands inside it rather than replacing it.
        execute("mkdir -p " + SshUtils.quotePath(dest, isLinux));
        try (SFTPClient sftp = client.newSFTPClient()) {
            sftp.getFileTransfer().setTransferListener(new ProgressListener(logger));
            uploadInner(sftp, srcFile, dest, isLinux);
        }
    }

    /**
     * Copies a file into dest, or a folder as dest/name with everything under it.
     */
    private void uploadInner(SFTPClient sftp, File source, String dest, boolean isLinux) throws Exception {
        if (source.isFile()) {
            String d = dest;
            if (!isLinux) {
                d = d.replace("\\", "/");
                // C:/xxx becomes /C:/xxx
                if (!d.startsWith("/") && d.substring(1).startsWith(":/")) {
                    d = "/" + d;
                }
            }
            // The file keeps its local name under dest: dest "/opt/app" and file a.jar give
            // "/opt/app/a.jar".
            sftp.put(new FileSystemFile(source), (d.endsWith("/") ? d : d + "/") + source.getName());
        } else {
            // Folders are made with mkdir on the server using its own separator; only files go
            // over SFTP. For example, dest "C:\x" and folder lib give "C:\x\lib".
            String divider = isLinux ? "/" : "\\";
            dest += dest.endsWith(divider) ? source.getName() : divider + source.getName();
            execute(String.format("mkdir -p %s", SshUtils.quotePath(dest, isLinux)));
            File[] files = source.listFiles();
            // ListFiles gives null when the folder cannot be listed; it is then left empty on the
            // server.
            if (files == null) {
                return;
            }
            for (File f : files) {
                uploadInner(sftp, f, dest, isLinux);
            }
        }
    }

    /**
     * Logs the start, each new percent and the end of every file sent.
     */
    private static class ProgressListener implements TransferListener {
        private final ILog logger;

        ProgressListener(ILog logger) {
            this.logger = logger;
        }

        @Override
        public TransferListener directory(String name) {
            // Directories themselves are not logged; their files reuse this listener.
            return this;
        }

        @Override
        public StreamCopier.Listener file(String name, long size) {
            logger.info("Transferring begin....");
            // A one-slot array, since the lambda cannot reassign a captured local. It starts at -1
            // so that 0% gets logged.
            int[] lastPercent = {-1};
            return transferred -> {
                // A zero-byte file counts as 100% at once, which also avoids dividing by zero. For
                // example, 512 of 2048 bytes gives 25.
                int percent = size == 0 ? 100 : (int) (transferred * 100.0 / size);
                if (percent != lastPercent[0]) {
                    lastPercent[0] = percent;
                    logger.info(name + " " + percent + "% (" + transferred + "/" + size + ")");
                }
                if (transferred >= size) {
                    logger.info("Transferring done");
                }
            };
        }
    }

    @Override
    public String getServerVersion() {
        return client.getTransport().getServerVersion();
    }
}
