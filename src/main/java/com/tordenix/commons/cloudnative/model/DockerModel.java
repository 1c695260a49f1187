/*
 * Connection settings for a Docker daemon: connection type, location or URI, auth flag, path and
 * an SDK choice flag. getDefaultForCurrentOS builds a model whose address depends on the platform.
 * On Windows it is TCP to local port 2375, given as a URI. Elsewhere it is the Unix socket, given
 * as a location, and the unused address field stays null in both cases.
 */
package com.tordenix.commons.cloudnative.model;

import com.tordenix.commons.cloudnative.docker.IConnectionSettings;
import com.tordenix.commons.util.OSInfo;

public class DockerModel {
    private IConnectionSettings.ConnectionType dockerConnectionType;
    private String dockerLocation;
    private String dockerUri;

    private boolean dockerAuth;

    private String dockerPath;

    public static DockerModel getDefaultForCurrentOS() {
        DockerModel model = new DockerModel();

        // All fields start explicitly cleared, so only the branch below decides which address
        // field is filled.
        model.setDockerAuth(false);
        model.setDockerConnectionType(null);
        model.setDockerLocation(null);
        model.setDockerPath(null);
        model.setDockerUri(null);

        if (OSInfo.isWindows()) {
            model.setDockerConnectionType(IConnectionSettings.ConnectionType.TCP);
            // On Windows only dockerUri is filled, and dockerLocation stays null.
            model.setDockerUri("http://127.0.0.1:2375");
        } else {
            model.setDockerConnectionType(IConnectionSettings.ConnectionType.UNIXSOCK);
            // Here the socket goes into dockerLocation rather than dockerUri. Readers must
            // therefore pick the field that matches the connection type.
            model.setDockerLocation("unix:///var/run/docker.sock");
        }

        return model;
    }


    /**
     * Defaults to false, and getDefaultForCurrentOS does not change it.
     */
    private boolean useNewDockerSdk = false;

    public boolean isUseNewDockerSdk() {
        return useNewDockerSdk;
    }

    public void setUseNewDockerSdk(boolean useNewDockerSdk) {
        this.useNewDockerSdk = useNewDockerSdk;
    }

    public String getDockerLocation() {
        return dockerLocation;
    }

    public void setDockerLocation(String dockerLocation) {
        this.dockerLocation = dockerLocation;
    }

    public String getDockerUri() {
        return dockerUri;
    }

    public void setDockerUri(String dockerUri) {
        this.dockerUri = dockerUri;
    }

    public boolean isDockerAuth() {
        return dockerAuth;
    }

    public void setDockerAuth(boolean dockerAuth) {
        this.dockerAuth = dockerAuth;
    }

    public String getDockerPath() {
        return dockerPath;
    }

    public void setDockerPath(String dockerPath) {
        this.dockerPath = dockerPath;
    }

    public IConnectionSettings.ConnectionType getDockerConnectionType() {
        return dockerConnectionType;
    }

    public void setDockerConnectionType(IConnectionSettings.ConnectionType dockerConnectionType) {
        this.dockerConnectionType = dockerConnectionType;
    }
}
