package com.tordenix.commons.ssh.chooser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tordenix.commons.ssh.SshTestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.vfs2.FileObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteFileChooserTest {

    @Test
    void browsesTheFilesOfTheHost(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("remote file.txt"), "x");
        Files.createDirectory(dir.resolve("logs"));
        try (SshTestServer server = new SshTestServer("OpenSSH_sftp",
                SshTestServer.writeKey(dir.resolve("key.pem"), null).getPublic(), null)) {
            RemoteFileChooser chooser = new RemoteFileChooser(server.passwordSettings());
            FileObject root = chooser.getCurrentDirectoryObject();
            assertEquals("sftp://tester@127.0.0.1:" + server.getPort() + "/", root.getName().getURI());

            chooser.setCurrentDirectoryObject(root.resolveFile(dir.toString()));
            FileObject[] files = chooser.getFileSystemView().getFiles(chooser.getCurrentDirectoryObject(), false);
            Set<String> names = Arrays.stream(files).map(f -> f.getName().getBaseName()).collect(Collectors.toSet());
            assertEquals(Set.of("remote file.txt", "logs", "key.pem"), names);

            chooser.setSelectedFileObject(chooser.getCurrentDirectoryObject().resolveFile("remote file.txt"));
            assertEquals(dir.resolve("remote file.txt").toString(), chooser.getSelectedFile().getPath());
        }
    }
}
