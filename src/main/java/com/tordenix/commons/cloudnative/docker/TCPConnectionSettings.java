package com.tordenix.commons.cloudnative.docker;

public class TCPConnectionSettings extends BaseConnectionSettings {
    /**
     * The "" start value is always overwritten; a null host leaves this null.
     */
    private String host = "";
    private String certPath;

    public TCPConnectionSettings(String name, String host, String certPath) {
        super(name);
        // Normalize host, add tcp://
        if (host != null && !host.isEmpty() && !host.matches("\\w+://.*"))
            this.host = "tcp://" + host;
        else
            this.host = host;
        this.certPath = certPath;
    }

    @Override
    public ConnectionType getType() {
        return ConnectionType.TCP;
    }

    /**
     * Like the Unix socket settings, this always reports unavailable.
     */
    @Override
    public boolean isAvailable() {
        return false;
    }

    public String getHost() {
        return this.host;
    }

    /**
     * The folder of the TLS certificates, or null for plain TCP.
     */
    public String getCertPath() {
        return this.certPath;
    }

    @Override
    public String toString() {
        // Null when the settings were built with a null host.
        return this.host;
    }
}
