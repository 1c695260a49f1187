/*
 * VFS file object for one remote path, served over an SFTP client lent by SshjSftpFileSystem.
 * Cached FileAttributes in attrs answer the type, size, modified time and permission queries.
 * statSelf loads them, listing a folder seeds them for each child, and refresh and detach clear
 * them. Most remote operations borrow a client with getSftpClient and return it with
 * setIdleSftpClient in a finally block. Setters for time and permissions rebuild attrs from a copy
 * and write the whole set back with setattr. Content is read and written only through
 * MySftpRandomAccessContent, since the plain stream methods throw.
 */
package com.tordenix.commons.ssh.sshj.fs;

import com.tordenix.commons.ssh.fs.MySftpRandomAccessContent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.schmizz.sshj.sftp.FileAttributes;
import net.schmizz.sshj.sftp.FileMode;
import net.schmizz.sshj.sftp.RemoteFile;
import net.schmizz.sshj.sftp.RemoteResourceInfo;
import net.schmizz.sshj.sftp.SFTPException;
import net.schmizz.sshj.sftp.StatefulSFTPClient;
import net.schmizz.sshj.xfer.FilePermission;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.NameScope;
import org.apache.commons.vfs2.RandomAccessContent;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.util.FileObjectUtils;
import org.apache.commons.vfs2.util.PosixPermissions;
import org.apache.commons.vfs2.util.RandomAccessMode;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SshjSftpFileObject extends AbstractFileObject<SshjSftpFileSystem>
{

    private static Logger logger = LogManager.getLogger(SshjSftpFileObject.class);

    /**
     * Relative path.
     */
    private final String relPath;

    /**
     * File attributes.
     */
    private FileAttributes attrs;
    /**
     * Mark whether we are in refresh or not.
     */
    private boolean inRefresh;

    /**
     * Called by {@code FileObject.close()}.
     */
    @Override
    protected void doDetach() throws Exception
    {
        // Release the file attributes
        attrs = null;
    }

    /**
     * Refreshes this FileObject and reloads its attributes.
     *
     * @throws FileSystemException If an error occurs.
     */
    @Override
    public void refresh() throws FileSystemException
    {
        // While a refresh is running, inRefresh stays true, so any nested call returns at once
        // instead of recursing.
        if (!inRefresh)
        {
            try
            {
                inRefresh = true;
                super.refresh();
                try
                {
                    // Cleared after super.refresh so that doGetType below has to stat the server
                    // again.
                    attrs = null;
                    // The returned type is discarded; the call is made for its side effect of
                    // reloading attrs.
                    getType();
                }
                catch (final IOException e)
                {
                    throw new FileSystemException(e);
                }

            }
            finally
            {
                inRefresh = false;
            }
        }
    }

    /**
     * Determines the type of this file, returns {@code FileType.IMAGINARY} if the file does not exist.
     */
    @Override
    protected FileType doGetType() throws Exception
    {
        // Loaded lazily; attrs is null after detach, after refresh, or when the last stat failed.
        if (attrs == null)
        {
            statSelf();
        }
        if (attrs == null)
        {
            // A failed stat on both the pooled and the fresh client lands here, so a missing path
            // and an unreachable one both read as nonexistent.
            return FileType.IMAGINARY;
        }
        // Any mode other than DIRECTORY, such as a symbolic link or a special file, is reported as
        // FILE.
        return attrs.getMode().getType() == FileMode.Type.DIRECTORY ? FileType.FOLDER : FileType.FILE;
    }

    /**
     * Constructor used to create FileObject instances for children.
     */
    public SshjSftpFileObject(final AbstractFileName name, final SshjSftpFileSystem fileSystem)
            throws FileSystemException
    {
        super(name, fileSystem);

        // Path relative to the root name, with URI escapes decoded. For root "/", the name
        // "/home/my%20dir" gives "home/my dir", and the root itself gives ".".
        relPath = UriParser.decode(fileSystem.getRootName().getRelativeName(name));
    }

    @Override
    protected void onChange() throws Exception
    {
        // Restat after a change so the cached attributes match the server.
        statSelf();
    }

    /**
     * Tries the pooled client first. On any failure it closes that client and stats once more on a
     * newly created one. If that also fails, attrs is left null. A missing file therefore costs
     * two stat calls and a new client.
     */
    private void statSelf()
    {
        final SshjSftpFileSystem sshjSftpFileSystem = getAbstractFileSystem();
        StatefulSFTPClient sftpClient = null;
        try
        {
            sftpClient = sshjSftpFileSystem.getSftpClient();
            attrs = sftpClient.stat(relPath);
        }
        catch (Exception e)
        {
            try
            {
                if (sftpClient != null)
                {
                    sftpClient.close();
                }
                // maybe the ssh server has drop the old connection.
                sftpClient = sshjSftpFileSystem.createNewSftpClient();
                attrs = sftpClient.stat(relPath);
            }
            catch (Exception ex)
            {
                attrs = null;
            }
        }
        finally
        {
            // Hands back whichever client was assigned last, so after a retry it is the new one.
            sshjSftpFileSystem.setIdleSftpClient(sftpClient);
        }
    }

    /**
     * Lets listing seed a child with the attributes from the directory entry, saving a stat per
     * child.
     */
    private void setStat(final FileAttributes attrs)
    {
        this.attrs = attrs;
    }

    @Override
    protected void doCreateFolder() throws Exception
    {
        StatefulSFTPClient client = ((SshjSftpFileSystem) getAbstractFileSystem()).getSftpClient();
        try
        {
            client.mkdir(relPath);
        }
        finally
        {
            ((SshjSftpFileSystem) getAbstractFileSystem()).setIdleSftpClient(client);
        }
    }

    @Override
    protected long doGetLastModifiedTime() throws Exception
    {
        if (attrs != null)
        {
            // SFTP mtime is in seconds and VFS expects milliseconds: 90 becomes 90000.
            return attrs.getMtime() * 1000;
        }
        else
        {
            // Thrown when no attributes are cached, for example after a failed stat or a detach.
            throw new FileSystemException("vfs.provider.sftp/unknown-modtime.error");
        }
    }

    /**
     * Copies every field into a fresh builder so a setter can change one value and keep the rest.
     * Extended attributes are read through reflection from the private field "ext"; if that fails,
     * the copy simply lacks them.
     */
    private static FileAttributes.Builder createBuilderWithAttrs(FileAttributes attrs)
    {
        final FileAttributes.Builder builder = new FileAttributes.Builder();
        builder.withPermissions(attrs.getPermissions());
        builder.withAtimeMtime(attrs.getAtime(), attrs.getMtime());
        builder.withSize(attrs.getSize());
        builder.withType(attrs.getType());
        builder.withUIDGID(attrs.getUID(), attrs.getGID());

        final Class<FileAttributes> faClass = FileAttributes.class;
        try
        {
            final Field extsField = faClass.getDeclaredField("ext");
            extsField.setAccessible(true);
            final Map<String, String> exts = (Map<String, String>) extsField.get(attrs);
            builder.withExtended(exts);
        }
        catch (Exception e)
        {
            // ignore
        }
        return builder;
    }

    @Override
    protected boolean doSetLastModifiedTime(final long modtime) throws Exception
    {
        // Milliseconds to whole seconds, truncating: 90999 becomes 90. The current attrs must
        // already be loaded, since the old atime is kept.
        final int newMTime = (int) (modtime / 1000);
        attrs = createBuilderWithAttrs(attrs).withAtimeMtime(attrs.getAtime(), newMTime).build();
        flushStat();
        return true;
    }

    private void flushStat() throws IOException
    {
        final StatefulSFTPClient client = ((SshjSftpFileSystem) getAbstractFileSystem()).getSftpClient();
        try
        {
            // Sends the whole cached attribute set, not only the changed field.
            client.setattr(relPath, attrs);
        }
        finally
        {
            ((SshjSftpFileSystem) getAbstractFileSystem()).setIdleSftpClient(client);
        }
    }

    @Override
    protected void doDelete() throws Exception
    {
        StatefulSFTPClient client = ((SshjSftpFileSystem) getAbstractFileSystem()).getSftpClient();
        try
        {
            // Anything that is not a file, meaning a folder, goes through rmdir.
            if (isFile())
            {
                client.rm(relPath);
            }
            else
            {
                client.rmdir(relPath);
            }
        }
        finally
        {
            ((SshjSftpFileSystem) getAbstractFileSystem()).setIdleSftpClient(client);
        }
    }

    @Override
    protected void doRename(final FileObject newFile) throws Exception
    {
        StatefulSFTPClient client = ((SshjSftpFileSystem) getAbstractFileSystem()).getSftpClient();
        try
        {
            // The target must be a file object of this class, since it is cast; only its relPath
            // is used, so the rename runs on this object's connection.
            final SshjSftpFileObject newSftpFileObject =
                    (SshjSftpFileObject) FileObjectUtils.getAbstractFileObject(newFile);
            client.rename(relPath, newSftpFileObject.relPath);
        }
        finally
        {
            ((SshjSftpFileSystem) getAbstractFileSystem()).setIdleSftpClient(client);
        }
    }

    /**
     * Returns the permissions
     */
    protected PosixPermissions getPermissions(final boolean checkIds) throws Exception
    {
        // Always restats first, so permission answers come from the server, not from the cache.
        statSelf();

        boolean isInGroup = false;
        if (checkIds)
        {
            // Group ids of the connected user. Membership holds when one of them equals the file's
            // GID.
            final int[] groupsIds = ((SshjSftpFileSystem) getAbstractFileSystem()).getGroupsIds();
            for (int groupId : groupsIds)
            {
                if (groupId == attrs.getGID())
                {
                    isInGroup = true;
                    break;
                }
            }
        }
        // With checkIds false, both isOwner and isInGroup are false. The setters call it that way
        // because they only need the raw mode bits.
        final boolean isOwner = checkIds && attrs.getUID() == ((SshjSftpFileSystem) getAbstractFileSystem()).getUId();
        // toMask turns the permission set into POSIX mode bits, for example rwxr-x--- into 0750.
        return new PosixPermissions(FilePermission.toMask(attrs.getPermissions()), isOwner, isInGroup);
    }

    /**
     * Returns true if this file is readable by the current user.
     */
    @Override
    protected boolean doIsReadable() throws Exception
    {
        // Whether the owner, group or other bits apply depends on the uid and gid match computed
        // above.
        return getPermissions(true).isReadable();
    }

    /**
     * Sets whether this file is readable or not.
     *
     * @param readable Whether readable or not.
     * @param ownerOnly Whether this setting only applies to the owner.
     * @return always true.
     */
    @Override
    protected boolean doSetReadable(final boolean readable, final boolean ownerOnly) throws Exception
    {
        final PosixPermissions permissions = getPermissions(false);
        // makeReadable returns the new mode bits. ownerOnly limits the change to the owner's bit.
        final int newPermissions = permissions.makeReadable(readable, ownerOnly);

        // The server is written only when the mask actually changes; the method returns true
        // either way.
        if (newPermissions != permissions.getPermissions())
        {
            attrs = createBuilderWithAttrs(attrs).withPermissions(newPermissions).build();
            flushStat();
        }
        return true;
    }

    /**
     * Returns true if this file is writeable by the current user.
     */
    @Override
    protected boolean doIsWriteable() throws Exception
    {
        return getPermissions(true).isWritable();
    }

    /**
     * Sets whether this file is writeable or not.
     *
     * @param writeable Whether writeable or not.
     * @param ownerOnly Whether this setting only applies to the owner.
     * @return always true.
     */
    @Override
    protected boolean doSetWritable(final boolean writeable, final boolean ownerOnly) throws Exception
    {
        final PosixPermissions permissions = getPermissions(false);
        // Same pattern as doSetReadable, using the write bits.
        final int newPermissions = permissions.makeWritable(writeable, ownerOnly);

        if (newPermissions != permissions.getPermissions())
        {
            attrs = createBuilderWithAttrs(attrs).withPermissions(newPermissions).build();
            flushStat();
        }
        return true;
    }

    /**
     * Returns true if this file is executable by the current user.
     */
    @Override
    protected boolean doIsExecutable() throws Exception
    {
        return getPermissions(true).isExecutable();
    }

    /**
     * Sets whether this file is executable or not.
     *
     * @param executable Whether executable or not.
     * @param ownerOnly Whether this setting only applies to the owner.
     * @return always true.
     */
    @Override
    protected boolean doSetExecutable(final boolean executable, final boolean ownerOnly) throws Exception
    {
        final PosixPermissions permissions = getPermissions(false);
        // Same pattern as doSetReadable, using the execute bits.
        final int newPermissions = permissions.makeExecutable(executable, ownerOnly);

        if (newPermissions != permissions.getPermissions())
        {
            attrs = createBuilderWithAttrs(attrs).withPermissions(newPermissions).build();
            flushStat();
        }
        return true;
    }

    /**
     * Matches a two-character drive prefix such as "C:".
     */
    private static final Pattern WINDOWS_DISK = Pattern.compile("[a-zA-Z]:");

    @Override
    protected FileObject[] doListChildrenResolved() throws Exception
    {
        if (isFile())
        {
            // A file has no children, so no listing is made.
            return null;
        }

        List<RemoteResourceInfo> infos = null;
        final StatefulSFTPClient sftpClient = ((SshjSftpFileSystem) getAbstractFileSystem()).getSftpClient();

        try
        {
            String path = relPath;
            // Windows drive paths such as "C:" need a leading slash
            if (relPath.length() >= 2)
            {
                // For example, relPath "C:/Users" is listed as "/C:/Users".
                if (WINDOWS_DISK.matcher(relPath.substring(0, 2)).matches())
                {
                    path = "/" + path;
                }
            }
            infos = sftpClient.ls(path);
        }
        catch (SFTPException e)
        {

        }
        finally
        {
            ((SshjSftpFileSystem) getAbstractFileSystem()).setIdleSftpClient(sftpClient);
        }

        // If ls threw an SFTPException, infos is still null, and the failure is reported here as a
        // list-children error.
        FileSystemException.requireNonNull(infos, "vfs.provider.sftp/list-children.error");

        final ArrayList<FileObject> children = new ArrayList<>();
        for (final RemoteResourceInfo info : infos)
        {
            String name = info.getName();
            // In URI style, directory names get a trailing slash: "docs" becomes "docs/". That is
            // why both the "." and "./" forms are filtered below.
            if (VFS.isUriStyle() && info.isDirectory() && name.charAt(name.length() - 1) != '/')
            {
                name += '/';
            }

            // Create the child:
            if (!name.equals(".") && !name.equals("..") && !name.equals("./") && !name.equals("../"))
            {
                // The name is encoded before resolving, so "a b" resolves as "a%20b". Resolving
                // through the manager as a CHILD keeps the child under this folder's name.
                final FileObject fo = getFileSystem().resolveFile(
                        getFileSystem().getFileSystemManager().resolveName(getName(), UriParser.encode(name),
                                NameScope.CHILD));
                // Unwraps any decorating FileObject so the attributes can be set on the SFTP
                // object itself.
                SshjSftpFileObject file = (SshjSftpFileObject) FileObjectUtils.getAbstractFileObject(fo);
                // Seeds the child with the listing attributes, so it needs no stat of its own
                // until refreshed.
                file.setStat(info.getAttributes());
                children.add(fo);
            }
        }

        return children.toArray(new FileObject[0]);
    }

    /**
     * Not supported; children are listed by {@link #doListChildrenResolved()}.
     */
    @Override
    protected String[] doListChildren() throws Exception
    {
        throw new RuntimeException("not implemented");
    }

    /**
     * Returns the size of the file content (in bytes).
     */
    @Override
    protected long doGetContentSize() throws Exception
    {
        if (attrs != null)
        {
            // Answered from the cache without contacting the server.
            return attrs.getSize();
        }
        else
        {
            throw new FileSystemException("vfs.provider.sftp/unknown-size.error");
        }
    }

    /**
     * Not supported; use {@link #doGetRandomAccessContent(RandomAccessMode)}.
     */
    @Override
    protected InputStream doGetInputStream() throws Exception
    {
        throw new RuntimeException("not implemented");
    }

    /**
     * Creates an random access content instance to read from/write to the file.
     */
    @Override
    protected RandomAccessContent doGetRandomAccessContent(final RandomAccessMode mode) throws Exception
    {
        // All reading and writing of content goes through this object.
        return new MySftpRandomAccessContent(this, mode);
    }

    public RemoteFile getRemoteFile() throws IOException
    {
        // The file is opened on a client taken from getSftpClient. Unlike the other operations
        // here, that client is not passed back to setIdleSftpClient.
        return ((SshjSftpFileSystem) getAbstractFileSystem()).getSftpClient().open(relPath);
    }
}
