package com.tordenix.commons.ssh.fs;

import com.tordenix.commons.ssh.HostSettings;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.HostFileNameParser;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.provider.VfsComponentContext;

/**
 * Parses sftp URIs into names that also carry the HostSettings given at construction.
 */
public class HostSettingsFileNameParser extends HostFileNameParser {

    private final HostSettings hostSettings;

    public HostSettingsFileNameParser(HostSettings hostSettings) {
        // The default SSH port is used when the URI names none.
        super(HostSettings.getDefaultSshPort());
        this.hostSettings = hostSettings;
    }

    @Override
    public FileName parseUri(final VfsComponentContext context, final FileName base, final String filename)
            throws FileSystemException {

        final StringBuilder name = new StringBuilder();

        // Extract the scheme and authority parts
        final Authority auth = extractToPath(filename, name);

        // Canonicalise, fix separators, then normalise, in that order, so the path type is judged
        // on the cleaned form.
        UriParser.canonicalizePath(name, 0, name.length(), this);
        UriParser.fixSeparators(name);
        final FileType fileType = UriParser.normalisePath(name);
        String path = name.toString();

        // The parser's default port is passed on so the name can omit it when printing.
        return new HostSettingsGenericFileName(auth.getScheme(), auth.getHostName(), auth.getPort(), getDefaultPort(),
                auth.getUserName(), auth.getPassword(), path, fileType, hostSettings);
    }
}
