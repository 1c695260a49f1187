package com.tordenix.commons.rds;

/**
 * An RDS instance as the caller lists it: its engine and public endpoint.
 */
public class RdsInstance {
    private EngineType engine;
    /**
     * The address and port reached from outside; the port is 0 and the engine null until set.
     */
    private String publicAddress;
    private int publicPort;

    public EngineType getEngine() {
        return engine;
    }

    public void setEngine(EngineType engine) {
        this.engine = engine;
    }

    public String getPublicAddress() {
        return publicAddress;
    }

    public void setPublicAddress(String publicAddress) {
        this.publicAddress = publicAddress;
    }

    public int getPublicPort() {
        return publicPort;
    }

    public void setPublicPort(int publicPort) {
        this.publicPort = publicPort;
    }
}
