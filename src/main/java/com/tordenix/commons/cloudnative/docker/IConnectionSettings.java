/*
 * Defines a named Docker connection, its transport kind and an availability check.
 */
package com.tordenix.commons.cloudnative.docker;

/**
 * Connection settings for Docker
 *
 */
public interface IConnectionSettings {
    String getName();

    ConnectionType getType();

    boolean isAvailable();

    enum ConnectionType {
        UNIXSOCK,
        TCP;
    }
}
