/*
 * Shows a file chooser dialog that browses a remote host over SFTP. The constructor builds a VFS
 * manager whose "sftp" and default provider is a JschSftpFileProvider bound to the host settings.
 * It hands that manager and its options to VFSUtils and starts the chooser at the host's root. It
 * also installs a converter that turns each chosen object into a File holding only its remote
 * path. After construction, open() shows the dialog, and approveSelection prints the selected
 * object to standard output.
 */
package com.tordenix.commons.ssh.chooser;

import com.tordenix.commons.ssh.HostSettings;
import com.tordenix.commons.ssh.jsch.fs.JschSftpFileProvider;
import com.googlecode.vfsjfilechooser2.VFSJFileChooser;
import com.googlecode.vfsjfilechooser2.utils.VFSUtils;

import java.io.File;
import java.net.URI;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RemoteFileChooser extends VFSJFileChooser {
    private static Logger logger = LogManager.getLogger();

    public RemoteFileChooser(HostSettings hostSettings) throws Exception {
        setDialogTitle("Choose Remote File");

        // Maps each selected FileObject to a File of its path on the host; null or an unparsable
        // URI yields an empty File rather than an exception.
        setFileObjectConverter(fileObject -> {
            if (fileObject == null) {
                return new File("");
            }

            try {
                return new File(new URI(fileObject.getName().getURI().replace(" ", "%20")).getPath());
            } catch (Exception e) {
                return new File("");
            }
        });

        DefaultFileSystemManager manager = new DefaultFileSystemManager();

        JschSftpFileProvider jschSftpFileProvider = new JschSftpFileProvider(hostSettings);
        manager.addProvider("sftp", jschSftpFileProvider);
        manager.setDefaultProvider(jschSftpFileProvider);
        // The provider is added before init, so the manager starts with sftp available.
        manager.init();

        SftpFileSystemConfigBuilder builder = SftpFileSystemConfigBuilder.getInstance();

        FileSystemOptions options = new FileSystemOptions();
        // The chooser resolves every file through the manager and options of VFSUtils, so it
        // opens on the host's root.
        builder.setUserDirIsRoot(options, false);
        // Set through static calls on VFSUtils rather than on this chooser instance.
        VFSUtils.setFileSystemManager(manager);
        VFSUtils.setFileSystemOptions(options);
        setCurrentDirectoryObject(manager.resolveFile("sftp://" + hostSettings.getUser() + "@" + hostSettings.getHost()
                + ":" + hostSettings.getPort() + "/", options));
    }

    public void open() {
        // No parent component; "OK" is the text of the approve button.
        showDialog(null, "OK");
    }

    @Override
    public void approveSelection() {
        super.approveSelection();

        FileObject fileObject = getSelectedFileObject();
        // Goes to standard output, not to the class logger.
        System.out.println(fileObject);
    }
}
