/*
 * SFTP file provider that parses names with a HostSettingsFileNameParser, so every root name it
 * sees is a HostSettingsGenericFileName. It builds a JschSftpFileSystem from that name.
 */
package com.tordenix.commons.ssh.jsch.fs;

import com.tordenix.commons.ssh.HostSettings;
import com.tordenix.commons.ssh.fs.HostSettingsFileNameParser;
import com.tordenix.commons.ssh.fs.HostSettingsGenericFileName;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.sftp.SftpFileProvider;

public class JschSftpFileProvider extends SftpFileProvider {

    public JschSftpFileProvider(HostSettings hostSettings) {
        setFileNameParser(new HostSettingsFileNameParser(hostSettings));
    }
    
    @Override
    public FileSystem doCreateFileSystem(final FileName rootName, final FileSystemOptions fileSystemOptions)
        throws FileSystemException
    {
        // The cast holds only for names from the parser set in the constructor; a root name of any
        // other class throws ClassCastException.
        return new JschSftpFileSystem((HostSettingsGenericFileName) rootName, fileSystemOptions);
    }
}
