package com.tordenix.commons.cloudnative.docker;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import jnr.unixsocket.UnixSocketAddress;
import jnr.unixsocket.UnixSocketChannel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectionSettingsManager {
    private static Logger logger = LogManager.getLogger(ConnectionSettingsManager.class);

    /**
     * First try default locations
     * 1 - Unix sock
     * 2 - System environment
     * 3 - No TLS tcp
     **/
    public IConnectionSettings loadDefaultConnectionSettings() {
        // Unix sock
        IConnectionSettings settings = this.defaultsWithUnixSocket();
        if (settings != null)
            return settings;

        // System environment
        settings = this.defaultsWithSystemEnv();
        if (settings != null)
            return settings;

        // No TLS tcp
        settings = this.defaultWithTcp();
        if (settings != null)
            return settings;

        return null;
    }

    public IConnectionSettings defaultsWithUnixSocket() {
        File file = new File("/var/run/docker.sock");
        // Existence and read/write permission are checked first, so a missing socket is skipped
        // without trying to open it.
        if (file.exists() && file.canRead() && file.canWrite()) {
            UnixSocketAddress unixSocketAddress = new UnixSocketAddress(file);
            // The channel is opened only to prove a daemon is listening, and try-with-resources
            // closes it at once; a refused connection returns null so the next source is tried.
            try (UnixSocketChannel ignored = UnixSocketChannel.open(unixSocketAddress)) {
                return new UnixSocketConnectionSettings("", "unix:///var/run/docker.sock");
            } catch (IOException e) {
                logger.debug(e);
                return null;
            }
        } else {
            return null;
        }
    }

    public IConnectionSettings defaultsWithSystemEnv() {
        String dockerHostEnv = System.getenv("DOCKER_HOST");
        if (dockerHostEnv != null) {
            // DOCKER_CERT_PATH may be unset, in which case null is passed as the certificate path.
            String pathToCertificates = System.getenv("DOCKER_CERT_PATH");
            return new TCPConnectionSettings("", dockerHostEnv, pathToCertificates);
        } else {
            return null;
        }
    }

    public IConnectionSettings defaultWithTcp() {
        // Never returns null, so it is the last fallback of loadDefaultConnectionSettings.
        return new TCPConnectionSettings("", "127.0.0.1:2375", null);
    }

    public static IConnectionSettings createDockerConnectionSettings(Properties properties) {
        Object dockerHostEnvVariable = properties.get("DOCKER_HOST");
        Object dockerCertPathEnvVariable = properties.get("DOCKER_CERT_PATH");
        if (dockerHostEnvVariable != null) {
            // Values are converted with toString, so properties that are not strings are accepted;
            // a missing DOCKER_CERT_PATH gives a null certificate path.
            return new TCPConnectionSettings("", dockerHostEnvVariable.toString(), dockerCertPathEnvVariable != null ? dockerCertPathEnvVariable.toString() : null);
        } else {
            return null;
        }
    }
}
