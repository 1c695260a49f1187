/*
 * Holds the connection parameters for one SSH host: user, host and port, with either a password or
 * a private key file and optional passphrase. The proxy link lets one host be reached through
 * another. The connection manager follows these links until it reaches null, and it connects the
 * far end of the chain first.
 */
package com.tordenix.commons.ssh;

public class HostSettings {

    private static final int DEFAULT_SSH_PORT = 22;

    private String user;

    private String password;

    private String host;

    private int port;

    private String privateKey;

    private String keyphrase;

    /**
     * The host that must be connected before this one. A non-null value makes the manager tunnel
     * to this host through a session on the proxy.
     */
    private HostSettings proxy;

    public HostSettings getProxy() {
        return proxy;
    }

    public void setProxy(HostSettings proxy) {
        this.proxy = proxy;
    }

    /**
     * password connection
     *
     * @param user
     * @param password
     * @param host
     */
    public HostSettings(String user, String password, String host) {
        // The port defaults to 22, and the key and keyphrase stay null. The manager therefore
        // authenticates with the password whenever it is non-empty.
        this(user, password, host, DEFAULT_SSH_PORT, null, null);
    }

    /**
     * password/privateKey connection
     *
     * @param user
     * @param password
     * @param host
     * @param port
     * @param privateKey
     */
    @Deprecated
    public HostSettings(String user, String password, String host, int port, String privateKey) {
        // The keyphrase is left null here, so the manager loads a key given through this
        // constructor without a passphrase.
        this.user = user;
        this.password = password;
        this.host = host;
        this.port = port;
        this.privateKey = privateKey;
    }

    /**
     * password/privateKey connection
     *
     * @param user
     * @param password
     * @param host
     * @param port
     * @param privateKey
     * @param keyphrase
     */
    public HostSettings(String user, String password, String host, int port, String privateKey, String keyphrase) {
        this.user = user;
        this.password = password;
        this.host = host;
        this.port = port;
        this.privateKey = privateKey;
        this.keyphrase = keyphrase;
    }

    /**
     * Exposes the same port 22 that the three-argument constructor uses.
     */
    public static int getDefaultSshPort() {
        return DEFAULT_SSH_PORT;
    }


    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getKeyphrase() {
        return keyphrase;
    }
}
