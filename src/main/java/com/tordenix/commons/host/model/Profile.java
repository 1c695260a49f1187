package com.tordenix.commons.host.model;

/**
 * Login of a stored host: a user with a password, or with a private key file and its passphrase.
 */
public class Profile {
    /**
     * Nothing here keeps password and privateKey from both being set.
     */
    private String user;
    private String password;
    /**
     * Path of the key file, not its content as far as this class goes; keyphrase belongs to this
     * key, not to password.
     */
    private String privateKey;
    private String keyphrase;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getKeyphrase() {
        return keyphrase;
    }

    public void setKeyphrase(String keyphrase) {
        this.keyphrase = keyphrase;
    }
}
