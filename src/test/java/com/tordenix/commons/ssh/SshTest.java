package com.tordenix.commons.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordenix.commons.host.model.Host;
import com.tordenix.commons.host.model.Profile;
import com.tordenix.commons.host.service.HostService;
import com.tordenix.commons.log.ILog;
import com.tordenix.commons.log.RecordingLog;
import com.tordenix.commons.ssh.jsch.JSchConnection;
import com.tordenix.commons.ssh.sshj.SshjConnection;
import com.tordenix.commons.terminal.CustomTerminalWidget;
import com.tordenix.commons.util.CommonUtils;
import com.tordenix.commons.util.DebugUtils;
import com.tordenix.commons.util.UploadUtils;
import com.jediterm.terminal.TtyConnector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Integration tests against SSH servers on loopback; each parameterized case runs once per
 * SshLibrary value.
 */
class SshTest {
    /**
     * Only passed to uploads, whose log lines are never read.
     */
    private static final ILog SILENT = new RecordingLog();

    /**
     * Static, so one folder serves the whole class, key files included; per-library names below
     * keep parameterized runs apart.
     */
    @TempDir
    static Path dir;
    static Path jumpKey;
    static Path targetKey;
    static SshTestServer jump;
    static SshTestServer target;

    @BeforeAll
    static void startServers() throws Exception {
        jumpKey = dir.resolve("jump.pem");
        targetKey = dir.resolve("target.pem");
        // The jump key has no passphrase and the target key is encrypted with "phrase", so the
        // proxy test opens both kinds of key file.
        jump = new SshTestServer("OpenSSH_jump", SshTestServer.writeKey(jumpKey, null).getPublic(), null);
        target = new SshTestServer("OpenSSH_target", SshTestServer.writeKey(targetKey, "phrase").getPublic(), null);
    }

    @AfterAll
    static void stopServers() throws Exception {
        jump.close();
        target.close();
    }

    @AfterEach
    void resetSettings() {
        // The library chosen in connect() and the debug flag are global state, so they are reset
        // to keep one test from changing the next.
        System.clearProperty("ACT_CUR_SSH_LIBRARY");
        DebugUtils.setIsDebug(false);
    }

    /**
     * The library must be set before makeConnection for the connection to use it.
     */
    private static IConnection connect(SshLibrary library, HostSettings settings) throws Exception {
        SshUtils.setCurrentSshLibrary(library);
        IConnection connection = IConnectionManager.defaultManager().makeConnection(settings);
        connection.connect();
        return connection;
    }

    @ParameterizedTest
    @EnumSource(SshLibrary.class)
    void runsCommandsInTheirCharset(SshLibrary library) throws Exception {
        IConnection connection = connect(library, jump.passwordSettings());
        assertTrue(connection.isLinux());
        // genericExecute must return stderr as well as stdout.
        String result = connection.genericExecute("echo out; echo err >&2");
        assertTrue(result.contains("out") && result.contains("err"), result);
        // printf writes raw bytes, so the text matches only if the output is decoded with the
        // charset passed in.
        assertEquals("中文", connection.executeCustomCharset("printf '\\326\\320\\316\\304'", "GBK").trim());
        // far more stderr than a pipe holds
        String warnings = "warning: a line of text on stderr\n".repeat(150);
        // All stdout comes before all stderr in the result; the preemptive timeout turns a stalled
        // read into a failure instead of a hung build.
        assertEquals("done\n" + warnings, assertTimeoutPreemptively(Duration.ofSeconds(20), () -> connection.execute(
                "i=0; while [ $i -lt 150 ]; do echo 'warning: a line of text on stderr' >&2; i=$((i+1)); done; echo done")));
        connection.close();
        // After close, isClosed must report true.
        assertTrue(connection.isClosed());
    }

    @ParameterizedTest
    @EnumSource(SshLibrary.class)
    void reachesATargetThroughAJumpHostBuiltFromStoredHosts(SshLibrary library) throws Exception {
        Profile jumpProfile = new Profile();
        jumpProfile.setUser(SshTestServer.USER);
        jumpProfile.setPrivateKey(jumpKey.toString());
        Profile targetProfile = new Profile();
        targetProfile.setUser(SshTestServer.USER);
        targetProfile.setPrivateKey(targetKey.toString());
        targetProfile.setKeyphrase("phrase");
        Host jumpHost = host(1, jump.getPort(), jumpProfile, 0);
        Host targetHost = host(2, target.getPort(), targetProfile, 1);
        // Stands in for the host store: id 1 gives the jump host, 2 the target, any other id null.
        HostService hosts = id -> id == 1 ? jumpHost : id == 2 ? targetHost : null;

        HostSettings settings = CommonUtils.createHostSettingsFromProfileAndHostProxy(hosts, targetHost);
        // The proxy comes from the target's proxyId 1, so its port must be the jump server's.
        assertEquals(jump.getPort(), settings.getProxy().getPort());
        IConnection connection = connect(library, settings);
        // The target's banner shows the session went through the jump host rather than ending on
        // it.
        assertTrue(connection.getServerVersion().contains("OpenSSH_target"));
        assertEquals("hi", connection.execute("echo hi").trim());
        connection.close();

        // No stored host has id 9, so building the settings must fail with this message.
        targetHost.setProxyId(9);
        Exception e = assertThrows(Exception.class, () -> CommonUtils.createHostSettingsFromProfileAndHostProxy(hosts, targetHost));
        assertEquals("data error, current proxyId :{9} not exists", e.getMessage());
    }

    /**
     * The jump host gets proxyId 0, and its settings still build, unlike with the unknown id 9.
     */
    private static Host host(int id, int port, Profile profile, int proxyId) {
        Host host = new Host();
        host.setId(id);
        host.setAddress("127.0.0.1");
        host.setPort(port);
        host.setProfile(profile);
        host.setProxyId(proxyId);
        return host;
    }

    @ParameterizedTest
    @EnumSource(SshLibrary.class)
    void uploadsAFileAndAFolderTree(SshLibrary library) throws Exception {
        // names with spaces, which the remote shell must not split
        Path local = Files.createDirectories(dir.resolve(library + "-src/my app/conf"));
        Files.writeString(local.resolve("app.conf"), "port=1");
        // Uploaded as a single file, it must land inside the remote folder under its own name.
        Path jar = Files.writeString(dir.resolve(library + "-app.jar"), "jar");
        // The server shares this machine's file system, so remote results are checked with local
        // reads.
        Path remote = dir.resolve(library + "-remote/deploy dir");

        IConnection connection = connect(library, jump.passwordSettings());
        connection.genericUpload(jar.toString(), remote.toString(), SILENT);
        // Uploading the parent of conf must recreate "my app/conf" below the remote folder.
        connection.upload(local.getParent().toString(), remote.toString(), SILENT);
        assertEquals("jar", Files.readString(remote.resolve(library + "-app.jar")));
        assertEquals("port=1", Files.readString(remote.resolve("my app/conf/app.conf")));
        // A missing local path must throw rather than upload nothing.
        assertThrows(Exception.class, () -> connection.upload(dir.resolve("none").toString(), remote.toString(), SILENT));
        connection.close();
    }

    @Test
    void testsAConnectionWithBothLibrariesInDebugMode() {
        // null means the login worked; otherwise the result is the error text.
        assertNull(CommonUtils.testConnection(jump.passwordSettings()));
        HostSettings wrong = new HostSettings(SshTestServer.USER, "wrong", "127.0.0.1", jump.getPort(), null, null);
        String sshjError = CommonUtils.testConnection(wrong);
        // With debug off, a single library's error comes back.
        assertTrue(sshjError.contains("Exhausted available authentication methods"), sshjError);

        DebugUtils.setIsDebug(true);
        assertNull(CommonUtils.testConnection(jump.passwordSettings()));
        String both = CommonUtils.testConnection(wrong);
        // In debug mode both libraries are tried; their errors are joined by five newlines, the
        // first part equal to the debug-off error.
        assertTrue(both.startsWith(sshjError + "\n\n\n\n\n"), both);
        assertTrue(both.endsWith("Auth cancel for methods 'password,keyboard-interactive,publickey'"), both);

        HostSettings noKey = new HostSettings(SshTestServer.USER, null, "127.0.0.1", jump.getPort(), dir.resolve("none").toString(), null);
        // A missing key file fails the same way in both libraries.
        assertTrue(CommonUtils.testConnection(noKey).startsWith("private key does not exist\n\n\n\n\nprivate key does not exist"));
        // null settings give an error string instead of an exception; only its first line is
        // compared.
        assertEquals("HostSettings can not be null", CommonUtils.testConnection(null).split("\n")[0]);
    }

    @Test
    void opensTerminalsOnBothLibraries() throws Exception {
        // The cast fails if the manager built the other library's connection type.
        TtyConnector jsch = ((JSchConnection) connect(SshLibrary.JSCH, jump.passwordSettings())).createTtyConnector();
        jsch.write("echo jsch-$((1+1))\n");
        assertTrue(readUntil(jsch, "jsch-2"));

        TtyConnector sshj = ((SshjConnection) connect(SshLibrary.SSHJ, jump.passwordSettings())).createTtyConnector();
        CustomTerminalWidget widget = new CustomTerminalWidget(sshj);
        sshj.write("echo sshj-$((2+2))\n");
        // Relies on the widget's first child being a scroll pane around a text area; output
        // arrives asynchronously, so the loop polls for up to 10 seconds.
        JTextArea screen = (JTextArea) ((JScrollPane) widget.getComponent(0)).getViewport().getView();
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!screen.getText().contains("sshj-4") && System.nanoTime() < end) {
            Thread.sleep(50);
        }
        assertTrue(screen.getText().contains("sshj-4"), screen.getText());
    }

    /**
     * The check runs on all text so far, so a match split across two reads is still found; a read
     * of 0 or less stops the loop.
     */
    private static boolean readUntil(TtyConnector connector, String expected) throws Exception {
        StringBuilder text = new StringBuilder();
        char[] buf = new char[256];
        int n;
        while (!text.toString().contains(expected) && (n = connector.read(buf, 0, buf.length)) > 0) {
            text.append(buf, 0, n);
        }
        return text.toString().contains(expected);
    }

    @Test
    void uploadHelpersRunCommandsAndFindFiles() throws Exception {
        UploadUtils utils = UploadUtils.getInstance();
        Path build = Files.createDirectories(dir.resolve("gradle/libs"));
        Files.writeString(build.resolve("a.jar"), "a");
        // For GRADLE the folder becomes the jar file it holds, followed by a comma; MAVEN keeps
        // the path unchanged.
        assertEquals(build.resolve("a.jar") + ",", utils.fixGradleTargetPath("GRADLE", build.toString()));
        assertEquals(build.toString(), utils.fixGradleTargetPath("MAVEN", build.toString()));
        assertEquals("a.jar", utils.getFilename(build.resolve("a.jar").toString()));

        RecordingLog log = new RecordingLog();
        IConnection connection = connect(SshLibrary.SSHJ, jump.passwordSettings());
        assertEquals("ok\n", utils.executeCommand(connection, "echo ok", log));
        assertEquals("中文", utils.executeCommandCustomCharset(connection, "printf '\\326\\320\\316\\304'", log, "GBK"));
        // A "Command not found." line must be logged once at error level, with its trailing \r
        // kept and echo's newline added.
        utils.executeCommand(connection, "echo 'nope: Command not found.\r'", log);
        assertEquals(List.of("error nope: Command not found.\r\n"),
                log.lines.stream().filter(l -> l.startsWith("error ")).collect(Collectors.toList()));
        connection.close();
    }

    @ParameterizedTest
    @EnumSource(SshLibrary.class)
    void readsAWindowsHostInItsShellEncoding(SshLibrary library) throws Exception {
        // stands in for Windows PowerShell, which tells the output encoding of the shell
        Path bin = Files.createDirectories(dir.resolve("bin"));
        // Prints the charset name with a CRLF ending, and the connection must still read the name.
        Path powershell = Files.writeString(bin.resolve("powershell"), "#!/bin/sh\necho gb2312\r\n");
        powershell.toFile().setExecutable(true);
        // Differs from the other servers only in its banner and in the fake powershell first on
        // the PATH.
        try (SshTestServer windows = new SshTestServer("OpenSSH_for_Windows_8.1",
                SshTestServer.writeKey(dir.resolve("w.pem"), null).getPublic(), bin)) {
            IConnection connection = connect(library, windows.passwordSettings());
            assertFalse(connection.isLinux());
            // No charset is passed here, so the output must be decoded with the encoding the fake
            // shell reported.
            assertEquals("中文", connection.genericExecute("printf '\\326\\320\\316\\304'").trim());
            connection.close();
        }
    }
}
