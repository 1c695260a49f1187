package com.tordenix.commons.function;

/**
 * The caller's store of settings.
 */
public interface LocalStore {
    /**
     * Makes regionId the caller's default region.
     */
    void setDefaultRegion(String regionId);
}
