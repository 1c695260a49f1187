/*
 * TLS for the stand-ins' HTTPS listeners: once a JVM, makes a self-signed certificate with
 * keytool for 127.0.0.1 and the names the stand-ins answer for, and has this JVM trust it
 * (javax.net.ssl.trustStore), so no real server's certificate is needed or trusted.
 */
package com.tordenix.commons.standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInTls {
    private static final String PASSWORD = "stand-in";
    private static SSLContext serverContext;

    private StandInTls() {
    }

    public static synchronized SSLContext serverContext() throws Exception {
        if (serverContext == null) {
            Path dir = Files.createTempDirectory("stand-in-tls");
            Path keys = dir.resolve("keys.p12");
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=stand-in", "-ext", "SAN=ip:127.0.0.1,dns:localhost,dns:start.aliyun.com",
                    "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD)
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes());
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed: " + output);
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keys)) {
                keyStore.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, PASSWORD.toCharArray());
            serverContext = SSLContext.getInstance("TLS");
            serverContext.init(keyManagers.getKeyManagers(), null, null);

            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, null);
            trustStore.setCertificateEntry("stand-in", keyStore.getCertificate("stand-in"));
            Path trust = dir.resolve("trust.p12");
            try (OutputStream out = Files.newOutputStream(trust)) {
                trustStore.store(out, PASSWORD.toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", trust.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        return serverContext;
    }
}
