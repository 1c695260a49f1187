/*
 * Originating VFS provider that creates an SshjSftpFileSystem for each root name. Names are parsed
 * by a HostSettingsFileNameParser built from the given settings, so every root carries those
 * settings. The capabilities it reports come from SshUtils.CAPABILITIES.
 */
package com.tordenix.commons.ssh.sshj.fs;

import com.tordenix.commons.ssh.HostSettings;
import com.tordenix.commons.ssh.SshUtils;
import com.tordenix.commons.ssh.fs.HostSettingsFileNameParser;
import com.tordenix.commons.ssh.fs.HostSettingsGenericFileName;

import java.util.Collection;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractOriginatingFileProvider;

public class SshjSftpFileProvider extends AbstractOriginatingFileProvider {

    /**
     * Creates a new file system.
     */
    @Override
    protected FileSystem doCreateFileSystem(final FileName rootName, final FileSystemOptions fileSystemOptions)
            throws FileSystemException
    {
        // Relies on the parser set in the constructor; a root name of any other class throws
        // ClassCastException.
        return new SshjSftpFileSystem((HostSettingsGenericFileName) rootName, fileSystemOptions);
    }


    public SshjSftpFileProvider(HostSettings hostSettings) {
        setFileNameParser(new HostSettingsFileNameParser(hostSettings));
    }

    @Override
    public Collection<Capability> getCapabilities()
    {
        // The same collection instance is returned on every call.
        return SshUtils.CAPABILITIES;
    }
}
