package com.tordenix.commons.cloudnative.docker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.tordenix.commons.cloudnative.model.DockerModel;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConnectionSettingsManagerTest {

    @Test
    void fallsBackToPlainTcpWithoutASocketOrEnvironment() {
        // Only meaningful on a machine with neither a Docker socket nor DOCKER_HOST; anywhere else
        // the test is skipped, not failed.
        assumeTrue(!new File("/var/run/docker.sock").exists() && System.getenv("DOCKER_HOST") == null);
        IConnectionSettings settings = new ConnectionSettingsManager().loadDefaultConnectionSettings();
        assertEquals(IConnectionSettings.ConnectionType.TCP, settings.getType());
        assertEquals("tcp://127.0.0.1:2375", settings.toString());
        assertNull(((TCPConnectionSettings) settings).getCertPath());

        // The model's default is read separately and still names the Unix socket, even where the
        // loaded connection fell back to TCP.
        DockerModel model = DockerModel.getDefaultForCurrentOS();
        assertEquals(IConnectionSettings.ConnectionType.UNIXSOCK, model.getDockerConnectionType());
        assertEquals("unix:///var/run/docker.sock", model.getDockerLocation());
    }

    @Test
    void readsTheDockerHostFromProperties() {
        Properties properties = new Properties();
        // Without DOCKER_HOST no settings are built at all, so null comes back.
        assertNull(ConnectionSettingsManager.createDockerConnectionSettings(properties));
        properties.put("DOCKER_HOST", "tcp://docker.example:2376");
        properties.put("DOCKER_CERT_PATH", "/certs");
        TCPConnectionSettings settings = (TCPConnectionSettings) ConnectionSettingsManager.createDockerConnectionSettings(properties);
        assertEquals("tcp://docker.example:2376", settings.getHost());
        assertEquals("/certs", settings.getCertPath());
    }
}
