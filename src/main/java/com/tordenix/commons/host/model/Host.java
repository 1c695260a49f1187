package com.tordenix.commons.host.model;

/**
 * A stored host: its address, its login profile, and the id of the host it is reached through
 * (0 for none).
 */
public class Host {
    /**
     * The stored key; another host's proxyId refers to this value.
     */
    private int id;
    private String address;
    /**
     * 0 until set.
     */
    private int port;
    private Profile profile;
    /**
     * Look the proxy up by this id through HostService, which returns null for an unknown id.
     */
    private int proxyId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public int getProxyId() {
        return proxyId;
    }

    public void setProxyId(int proxyId) {
        this.proxyId = proxyId;
    }
}
