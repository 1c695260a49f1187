/*
 * Runs commands, opens interactive shells and uploads files or whole directory trees over the last
 * session of an already connected JSch session chain. Exec and shell channels share one channel
 * field, and each new one disconnects the previous one, so only one is live at a time. Uploads
 * first create the remote directory through an exec command. They then open a separate SFTP
 * channel of their own and close it when done. Closing the connection ends the current channel and
 * then every session, from the target back to the first hop.
 */
package com.tordenix.commons.ssh.jsch;

import com.tordenix.commons.log.ILog;
import com.tordenix.commons.ssh.IConnection;
import com.tordenix.commons.ssh.SshUtils;
import com.tordenix.commons.terminal.CustomJschTtyConnector;
import com.tordenix.commons.terminal.CustomTerminalWidget;
import com.tordenix.commons.util.StringUtils;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jediterm.terminal.TtyConnector;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JSchConnection implements IConnection {

    private static Logger log4jLogger = LogManager.getLogger(JSchConnection.class);

    /**
     * Always the last element of sessions, which is the target host that every channel is opened
     * on.
     */
    private Session session;

    /**
     * Holds the current shell or exec channel. Calling execute after createShell disconnects that
     * shell.
     */
    private Channel channel;

    /**
     * Holds the sessions in connection order, first hop first. The earlier ones only carry tunnels
     * to the next host and are kept so close can disconnect them.
     */
    private List<Session> sessions;

    /**
     * Maps each channel kind to the type string that Session.openChannel expects, through
     * toString.
     */
    private enum SupportChannelTypes {
        SHELL("shell"), EXEC("exec"), SFTP("sftp");

        private String type;

        SupportChannelTypes(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }
    }

    JSchConnection(List<Session> sessions) throws Exception {
        log4jLogger.debug("JSch connection created");
        // The caller must pass a non-empty list. An empty one makes get(-1) throw
        // IndexOutOfBoundsException.
        this.session = sessions.get(sessions.size() - 1);
        this.sessions = sessions;
    }

    /**
     * Create shell connect
     *
     * @param input
     * @param output
     * @throws JSchException
     */
    @Override
    public void createShell(InputStream input, OutputStream output) throws JSchException {
        // Drops any earlier exec or shell channel before the new shell replaces it in the shared
        // field.
        if (channel != null) {
            channel.disconnect();
        }
        channel = session.openChannel(SupportChannelTypes.SHELL.toString());
        channel.setInputStream(input);
        channel.setOutputStream(output);
        // Waits up to DEFAULT_CONN_TIMEOUT, 20000 ms, for the channel to open.
        channel.connect(DEFAULT_CONN_TIMEOUT);
    }

    public CustomTerminalWidget createJschTerminal() {
        return new CustomTerminalWidget(this.createTtyConnector());
    }

    public TtyConnector createTtyConnector() {
        // Works on the target session directly and leaves the shared channel field untouched.
        return new CustomJschTtyConnector(session);
    }

    /**
     * @param cmd input command
     * @return return command result
     * @throws Exception
     */
    @Override
    public String execute(String cmd) throws Exception {
        // Decodes output as UTF-8. The interface's genericExecute calls executeCustomCharset with
        // the remote shell encoding instead on non-Linux servers.
        return executeCustomCharset(cmd, "UTF-8");
    }

    @Override
    public String executeCustomCharset(String cmd, String charset) throws Exception {

        log4jLogger.debug("execute command {} in Jsch connection using charset {}", cmd, charset);

        if (channel != null) {
            channel.disconnect();
        }
        channel = session.openChannel(SupportChannelTypes.EXEC.toString());
        ((ChannelExec) channel).setCommand(cmd);
        // No stdin is sent to the remote command. The stdout stream is fetched before connect so
        // the loop below can read from the start.
        channel.setInputStream(null);
        final InputStream is = channel.getInputStream();
        // stderr is kept whole in memory, so that however much of it comes, it never blocks the session; it is read after stdout
        final ByteArrayOutputStream errOut = new ByteArrayOutputStream();
        ((ChannelExec) channel).setErrStream(errOut);
        channel.connect(DEFAULT_CONN_TIMEOUT);

        // Line endings are normalised to System.lineSeparator, and the last line gets one too. For
        // example, remote output "a\nb" becomes "a", separator, "b", separator.
        final StringBuilder buf = new StringBuilder(1024);

        // Reads until end of stream, then stops only once the channel is closed and nothing is
        // left available. Otherwise it sleeps 150 ms and reads again, so the call blocks until the
        // remote command ends.
        while (true) {

            // will not be null , don't need check null while
            BufferedReader in = new BufferedReader(new InputStreamReader(is, Charset.forName(charset)));
            String line;
            while ((line = in.readLine()) != null) {
                buf.append(line);
                buf.append(System.lineSeparator());
            }

            if (channel.isClosed()) {
                // stream fully read
                if (is.available() <= 0) {
                    break;
                }
                // channel is closed but stream is not fully read, read again
            } else {
                // wait until close
                Thread.sleep(150L);
            }

        }
        // Stderr is appended after all of stdout, decoded with the same charset. The result
        // therefore does not interleave the two streams, and callers cannot tell them apart.
        BufferedReader errIn = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(errOut.toByteArray()), Charset.forName(charset)));
        String line;
        while ((line = errIn.readLine()) != null) {
            buf.append(line);
            buf.append(System.lineSeparator());
        }
        String result = buf.toString();
        // Blank output is returned but not logged.
        if (!StringUtils.isBlank(result)) {
            log4jLogger.debug("command result is {}", result);
        }
        return result;
    }


    /**
     * upload from file path in local to remote
     *
     * @param source file path in local, abs path
     * @param dest   file path remote
     * @param logger log info
     * @throws Exception
     */
    @Override
    public void upload(String source, String dest, ILog logger) throws Exception {
        // The true flag selects single-quoted paths and forward-slash directory joins.
        genericUpload(source, dest, logger, true);
    }

    @Override
    public void uploadToWindows(String source, String dest, ILog logger) throws Exception {
        // The false flag selects double-quoted paths, backslash joins, and the drive-letter
        // rewrite in doUpload.
        genericUpload(source, dest, logger, false);
    }

    private void genericUpload(String source, String dest, ILog logger, boolean isLinux) throws Exception {
        final String targetPlatform = isLinux ? "Linux" : "Windows";
        logger.debug(String.format("upload to %s from %s to %s", targetPlatform, source, dest));

        //上传的目标如果不存在，需要先建立文件夹, 否则sftp上传会出现错误。
        File srcFile = new File(source);

        // The local source is checked before any remote command runs, so a bad path creates
        // nothing remotely.
        if (!srcFile.exists() || !srcFile.canRead()) {
            throw new Exception("source file does not exist or can not be read");
        }

        // create dest dir
        execute("mkdir -p " + SshUtils.quotePath(dest, isLinux));

        // create sftp channel
        ChannelSftp sftp = (ChannelSftp) this.session.openChannel(SupportChannelTypes.SFTP.toString());
        // Opened only after the mkdir exec has finished, and kept separate from the shared channel
        // field.
        sftp.connect(DEFAULT_CONN_TIMEOUT);
        logger.debug("sftp channel created and connected");

        try {
            uploadInner(sftp, srcFile, dest, logger, isLinux);
        } finally {
            // Closes the SFTP channel even when uploadInner throws part way through a tree.
            sftp.disconnect();
        }
    }

    /**
     * upload file in source local to dest path in remote
     *
     * @param channel
     * @param source
     * @param dest
     * @param logger
     * @param isLinux
     * @throws Exception
     */
    private void doUpload(ChannelSftp channel, String source, String dest, ILog logger, boolean isLinux) throws SftpException {
        String d = dest;
        // Turns a Windows path into the SFTP form. For example, "C:\data\in" becomes "C:/data/in";
        // its substring from index 1 starts with ":/", so the result is "/C:/data/in".
        if (!isLinux) {
            d = d.replace("\\", "/");
            // 如果目标地址是 C:/xxx 这种格式，在前面加上斜杠变成 /C:/xxx
            if (!d.startsWith("/") && d.substring(1).startsWith(":/")) {
                d = "/" + d;
            }
        }
        // Changes into the target directory so that put can use the bare file name as the remote
        // name.
        channel.cd(d);
        // Takes the last separator-delimited part of the absolute local path as the file name, so
        // "/tmp/a/b.txt" gives "b.txt".
        String[] srcArr = source.split(StringUtils.escapedFileSeparator());
        logger.debug("upload file name: " + srcArr[srcArr.length - 1]);
        // OVERWRITE replaces any remote file with the same name. The local file length becomes the
        // monitor's total.
        channel.put(source, srcArr[srcArr.length - 1], new HostProgressMonitor(new File(source).length(), logger),
                ChannelSftp.OVERWRITE);
    }

    /**
     * 上传过程中打印进度
     */
    class HostProgressMonitor implements SftpProgressMonitor {

        /**
         * Accumulates the bytes reported across all count calls for this one file.
         */
        private long transfered;

        private long total;

        private ILog logger;

        /**
         * Starts at 0, so the first line is logged once a whole 1% has been reached.
         */
        private int lastPercent;

        public HostProgressMonitor(long total, ILog logger) {
            this.logger = logger;
            this.total = total;
        }

        @Override
        public boolean count(long count) {
            this.transfered = this.transfered + count;
            // Whole percent, truncated. With a total of 2000 and 500 bytes transferred, this gives
            // 25.
            int percent = (int) (transfered * 100.0 / total);
            // Logs only when the whole percent changes, which gives at most about a hundred lines
            // per file. Returning true lets SFTP go on transferring.
            if (lastPercent == percent) {
                return true;
            }
            lastPercent = percent;
            String suffix = " (" + transfered + "/" + total + ")";
            printPercentage(percent, suffix);
            return true;
        }

        @Override
        public void end() {
            logger.info("Transferring done");
        }

        @Override
        public void init(int op, String src, String dest, long max) {
            logger.info("Transferring begin....");
        }

        private void printPercentage(int percent, String suffix) {
            StringBuilder bar = new StringBuilder();
            // Builds 50 cells of 2% each. At 25%, i*2 < 25 holds for i from 0 to 12, giving 13 '#'
            // followed by 37 '.'.
            for (int i = 0; i < 50; i++) {
                bar.append(i * 2 < percent ? "#" : ".");
            }
            logger.info("[" + bar.toString() + "]" + " " + percent + "%" + suffix);
        }

    }

    /**
     * Does nothing, because the manager hands over sessions that are already connected.
     */
    @Override
    public void connect() throws Exception {
        // sessions are already connected by the connection manager
    }

    @Override
    public void close() throws Exception {
        log4jLogger.debug("closing Jsch connection");
        // Any IOException raised while closing channel streams is ignored, and the sessions are
        // still disconnected below.
        try {
            if (channel != null) {
                if (channel instanceof ChannelSftp) {
                    ((ChannelSftp) channel).exit();
                }
                channel.disconnect();
                if( channel.getInputStream() != null ) {
                    channel.getInputStream().close();
                }
                if( channel.getOutputStream() != null ) {
                    channel.getOutputStream().close();
                }
            }
        } catch (IOException e) {
            // close silently
        }
        // Goes from the target back to the first hop, since each later session runs through a
        // tunnel on the one before it. Each disconnect is wrapped on its own so that one failure
        // does not stop the rest.
        for (int i = sessions.size() - 1; i >= 0; i--) {
            try {
                sessions.get(i).disconnect();
            } catch (Exception e) {
                // close silently
            }
        }
    }

    @Override
    public boolean isClosed() {
        // Checks only the target session. A dropped hop session shows up here only once the target
        // itself disconnects.
        if (session == null) {
            return true;
        } else {
            return !session.isConnected();
        }
    }

    @Override
    public String getServerVersion() {
        // The server's identification string. The interface's isLinux treats any string that
        // contains "windows", in any case, as a Windows server.
        return this.session.getServerVersion();
    }

    /**
     * 上传文件入口，递归调用
     *
     * @param channel
     * @param source  本地文件路径 绝对路径
     * @param dest    待复制到的远程路径，绝对路径
     * @param logger  日志,info级别
     * @param isLinux
     * @throws Exception
     */
    private void uploadInner(ChannelSftp channel, File source, String dest, ILog logger, boolean isLinux)
            throws Exception {
        // A file is put into dest. A directory gets its name appended to dest, is created
        // remotely, and has each child uploaded into it. For example, local /home/u/logs with dest
        // /tmp gives /tmp/logs, and the files inside it are put there.
        if (source.isFile()) {
            doUpload(channel, source.getAbsolutePath(), dest, logger, isLinux);
        } else {
            String divider = isLinux ? "/" : "\\";
            // Avoids a doubled separator when dest already ends with one, so "/tmp/" and "/tmp"
            // both give "/tmp/logs".
            if (dest.endsWith(divider)) {
                dest += source.getName();
            } else {
                dest += divider + source.getName();
            }
            this.execute(String.format("mkdir -p %s", SshUtils.quotePath(dest, isLinux)));
            File[] files = source.listFiles();
            // listFiles returns null when the directory cannot be listed, so that directory is
            // skipped without an error.
            if (files == null) {
                return;
            }
            for (File f : files) {
                uploadInner(channel, f, dest, logger, isLinux);
            }
        }
    }

    private static boolean isRealFile(String filename) {
        return !"..".equals(filename) && !".".equals(filename);
    }

    /**
     * Exposes the target session, the same one that channels and the tty connector use.
     */
    public Session getSession() {
        return session;
    }
}
