package com.tordenix.commons.ssh.jsch.fs;

import com.tordenix.commons.ssh.HostSettings;
import com.tordenix.commons.ssh.fs.HostSettingsGenericFileName;
import com.tordenix.commons.ssh.jsch.JSchConnection;
import com.tordenix.commons.ssh.jsch.JSchConnectionManager;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystem;

/**
 * The SFTP file system of a host, on a JSch session opened from the HostSettings of its root
 * name, so passwords, keys and jump hosts work as for commands.
 */
public class JschSftpFileSystem extends SftpFileSystem {

    private final JSchConnection connection;

    public JschSftpFileSystem(HostSettingsGenericFileName rootName, FileSystemOptions fileSystemOptions)
            throws FileSystemException {
        // The connection is opened before super runs because the superclass needs its session. A
        // failed connect throws before any file system exists.
        this(rootName, connect(rootName.getHostSettings()), fileSystemOptions);
    }

    private JschSftpFileSystem(HostSettingsGenericFileName rootName, JSchConnection connection,
            FileSystemOptions fileSystemOptions) {
        super(rootName, connection.getSession(), fileSystemOptions);
        this.connection = connection;
    }

    private static JSchConnection connect(HostSettings hostSettings) throws FileSystemException {
        try {
            return JSchConnectionManager.INSTANCE.makeConnection(hostSettings);
        } catch (Exception e) {
            // Any failure, checked or not, is rethrown as the one exception type the constructor
            // declares, naming the host.
            throw new FileSystemException("vfs.provider.sftp/connect.error", hostSettings.getHost(), e);
        }
    }

    /**
     * Also closes the jump hosts' sessions.
     */
    @Override
    protected void doCloseCommunicationLink() {
        // The superclass closes the SFTP channel first, then the connection under it is closed.
        super.doCloseCommunicationLink();
        try {
            connection.close();
        } catch (Exception e) {
            // close silently
        }
    }
}
