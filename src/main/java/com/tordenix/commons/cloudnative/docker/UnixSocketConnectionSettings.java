/*
 * Describes a Docker connection over a Unix socket path.
 */
package com.tordenix.commons.cloudnative.docker;

public class UnixSocketConnectionSettings extends BaseConnectionSettings {
    private String path = "";

    public UnixSocketConnectionSettings(String name, String path) {
        super(name);
        // Normalize path, add unix://
        if (path != null && !path.isEmpty() && !path.matches("\\w+://.*"))
            this.path = "unix://" + path;
        else
            this.path = path;
    }

    @Override
    public ConnectionType getType() {
        return ConnectionType.UNIXSOCK;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    public String getPath() {
        return this.path;
    }

    @Override
    public String toString() {
        return this.path;
    }
}
