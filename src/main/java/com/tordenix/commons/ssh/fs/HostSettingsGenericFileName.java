/*
 * A VFS GenericFileName that also carries the HostSettings it was parsed with. File system
 * providers receive it as the root name and cast it back to read the connection settings.
 * HostSettingsFileNameParser creates it.
 */
package com.tordenix.commons.ssh.fs;

import com.tordenix.commons.ssh.HostSettings;

import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.GenericFileName;

public class HostSettingsGenericFileName extends GenericFileName {

    private final HostSettings hostSettings;

    public HostSettingsGenericFileName(final String scheme, final String hostName, final int port,
            final int defaultPort, final String userName, final String password, final String path,
            final FileType type, HostSettings hostSettings) {
        super(scheme, hostName, port, defaultPort, userName, password, path, type);
        this.hostSettings = hostSettings;
    }

    /**
     * Returned as passed to the constructor.
     */
    public HostSettings getHostSettings() {
        return hostSettings;
    }
}
