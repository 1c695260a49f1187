package com.tordenix.commons.ssh;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Collections;

import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.InteractiveProcessShellFactory;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;

/**
 * An SSH server on loopback for the tests (Apache MINA SSHD): password or public-key login, exec
 * through /bin/sh, an interactive shell, SFTP, and forwarding so it can serve as a jump host.
 */
public class SshTestServer implements AutoCloseable {
    public static final String USER = "tester";
    public static final String PASSWORD = "secret";

    private final SshServer sshd = SshServer.setUpDefaultServer();

    /**
     * @param version   what the server announces after "SSH-2.0-"
     * @param key       a public key it accepts
     * @param pathFirst a folder put first on the PATH of each command, or null
     */
    public SshTestServer(String version, PublicKey key, Path pathFirst) throws IOException {
        sshd.setHost("127.0.0.1");
        // Port 0 lets the system choose a free port; getPort gives the bound one after start.
        sshd.setPort(0);
        CoreModuleProperties.SERVER_IDENTIFICATION.set(sshd, version);
        // A host key generated for each server.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Both logins accept only USER; public-key login also requires the very key passed in.
        sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        sshd.setPublickeyAuthenticator((user, offered, session) -> USER.equals(user) && key.equals(offered));
        // Put before every exec command, so programs in pathFirst shadow others of the same name:
        // "PATH=bin:$PATH; echo hi".
        String prefix = pathFirst == null ? "" : "PATH=" + pathFirst + ":$PATH; ";
        // Run through /bin/sh -c so pipes, redirects and $((...)) work in test commands.
        sshd.setCommandFactory((channel, command) ->
                new ProcessShellFactory(command, "/bin/sh", "-c", prefix + command).createShell(channel));
        // The PATH prefix applies only to exec commands, not to this interactive shell.
        sshd.setShellFactory(InteractiveProcessShellFactory.INSTANCE);
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Forwarding is allowed so this server can relay to another as a jump host.
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
    }

    public int getPort() {
        return sshd.getPort();
    }

    public HostSettings passwordSettings() {
        return new HostSettings(USER, PASSWORD, "127.0.0.1", getPort(), null, null);
    }

    /**
     * Writes the private key of a new RSA pair as PEM, encrypted when a passphrase is given.
     */
    public static KeyPair writeKey(Path file, String passphrase) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 2048-bit RSA.
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(file.toFile()))) {
            if (passphrase == null) {
                writer.writeObject(pair.getPrivate());
            } else {
                // The client must supply the same passphrase to open this key.
                writer.writeObject(pair.getPrivate(),
                        new JcePEMEncryptorBuilder("AES-128-CBC").build(passphrase.toCharArray()));
            }
        }
        return pair;
    }

    @Override
    public void close() throws IOException {
        // true stops at once instead of waiting for open sessions to end.
        sshd.stop(true);
    }
}
