package com.tordenix.commons.ssh;

import com.tordenix.commons.command.windows.powershell.factory.PowerShellCommandFactory;
import com.tordenix.commons.log.ILog;
import com.tordenix.commons.util.StringUtils;
import com.jcraft.jsch.JSchException;

import java.io.InputStream;
import java.io.OutputStream;

import net.schmizz.sshj.connection.ConnectionException;
import net.schmizz.sshj.transport.TransportException;

/**
 * Operations on one SSH connection, implemented once for each SSH library.
 */
public interface IConnection {
    /**
     * Milliseconds; passed to the session and channel connect calls.
     */
    static final int DEFAULT_CONN_TIMEOUT = 20000;
    static final String WINDOWS_OPEN_SSH_FLAG = "Windows";
    static final String POWER_SHELL_SERVER_FLAG = "PowerShell Server";

    /**
     * open the connection
     * @throws Exception
     */
    void connect() throws Exception;

    /**
     * close the connection
     * @throws Exception
     */
    void close() throws Exception;

    /**
     * check if the connection is closed
     * @return
     */
    boolean isClosed();

    /**
     * command line
     * @param cmd
     * @return
     * @throws Exception
     */
    String execute(String cmd) throws Exception;

    /**
     * upload file in source local to dest path in remote
     * @param source
     * @param dest
     * @param logger
     * @throws Exception
     */
    void upload(String source, String dest, ILog logger) throws Exception;

    /**
     * create a shell connection, set in and out stream
     * @param in
     * @param out
     * @throws JSchException
     */
    @Deprecated
    void createShell(InputStream in, OutputStream out) throws JSchException, ConnectionException, TransportException;

    /**
     * command line with customized charset
     * for example, When executing the command on the windows machine, it needs to use the gbk encoding for recognition.
     * @param cmd
     * @param charset
     * @return
     * @throws Exception
     */
    String executeCustomCharset(String cmd, String charset) throws Exception;

    void uploadToWindows(String source, String dest, ILog logger) throws Exception;

    String getServerVersion();

    /**
     * Any server version string without "windows", in any case, counts as Linux. A null version
     * throws here.
     */
    default boolean isLinux() {
        final String version = this.getServerVersion();
        return !version.toLowerCase().contains("windows");
    }

    default void genericUpload(String source, String dest, ILog logger) throws Exception {
        if (this.isLinux()) {
            this.upload(source, dest, logger);
        } else {
            this.uploadToWindows(source, dest, logger);
        }
    }

    /**
     * Progress and messages go to ILog.LOG4J.
     */
    default void genericUpload(String source, String dest) throws Exception {
        this.genericUpload(source, dest, ILog.LOG4J);
    }

    default String genericExecute(String cmd) throws Exception {
        if (isLinux()) {
            return this.execute(cmd);
        }

        // On Windows the console encoding is queried first, with blanks stripped from the reply.
        // The command output is then decoded with it, so each call runs two remote commands.
        String encodingCmd = new PowerShellCommandFactory(ILog.LOG4J).selectCommand().shellDefaultEncoding();
        String encoding = this.execute(encodingCmd);
        encoding = StringUtils.replaceBlank(encoding);
        return this.executeCustomCharset(cmd, encoding);
    }
}
