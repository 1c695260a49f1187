package com.tordenix.commons.ssh.chooser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tordenix.commons.ssh.SshTestServer;
import com.googlecode.vfsjfilechooser2.plaf.basic.BasicVFSDirectoryModel;
import com.googlecode.vfsjfilechooser2.plaf.basic.BasicVFSFileChooserUI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.NameScope;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class RemoteFileChooserTest {

    @Test
    // on a thread of its own, so that a deadlock fails the test instead of holding up the build
    @Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void browsesTheFilesOfTheHost(@TempDir Path dir) throws Exception {
        // The space checks that names survive both the sftp URI and the path mapping.
        Files.writeString(dir.resolve("remote file.txt"), "x");
        Files.createDirectory(dir.resolve("logs"));
        try (SshTestServer server = new SshTestServer("OpenSSH_sftp",
                SshTestServer.writeKey(dir.resolve("key.pem"), null).getPublic(), null)) {
            RemoteFileChooser chooser = new RemoteFileChooser(server.passwordSettings());
            FileObject root = chooser.getCurrentDirectoryObject();
            // The chooser starts at the remote root, with user, host and port in the URI.
            assertEquals("sftp://tester@127.0.0.1:" + server.getPort() + "/", root.getName().getURI());
            // Waits for the root listing before changing folder, because a concurrent call can
            // deadlock.
            awaitListing(chooser);

            // The server shares the local file system, so the temp folder's path is also its
            // remote path.
            chooser.setCurrentDirectoryObject(root.resolveFile(dir.toString()));
            assertEquals(Set.of("remote file.txt", "logs", "key.pem"), awaitListing(chooser));

            chooser.setSelectedFileObject(chooser.getCurrentDirectoryObject().resolveFile("remote file.txt"));
            // The selected file's path is the remote path, equal to the local one here.
            assertEquals(dir.resolve("remote file.txt").toString(), chooser.getSelectedFile().getPath());
        }
    }

    /**
     * The chooser lists its directory on threads of its own, and a call on the same SFTP file system
     * meanwhile can deadlock inside commons-vfs; so each step waits until the chooser's list shows the
     * current directory, and returns the names it shows.
     */
    private static Set<String> awaitListing(RemoteFileChooser chooser) throws Exception {
        BasicVFSDirectoryModel model = ((BasicVFSFileChooserUI) chooser.getUI()).getModel();
        FileName current = chooser.getCurrentDirectoryObject().getName();
        List<FileName> listed = new ArrayList<>();
        // 600 polls 100 ms apart, about 60 seconds, within the 120-second test timeout.
        for (int i = 0; i < 600; i++) {
            // The model is Swing state, so it is copied on the event thread.
            SwingUtilities.invokeAndWait(() -> {
                listed.clear();
                for (int j = 0; j < model.getSize(); j++) {
                    listed.add(((FileObject) model.getElementAt(j)).getName());
                }
            });
            // An empty list, or one still holding entries of the previous directory, means the
            // listing is not done; an empty directory never passes.
            if (!listed.isEmpty() && listed.stream().allMatch(name -> current.isDescendent(name, NameScope.CHILD))) {
                return listed.stream().map(FileName::getBaseName).collect(Collectors.toSet());
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the chooser never listed " + current);
    }
}
