/*
 * Base for Docker connection settings that stores the name given at construction and returns it.
 */
package com.tordenix.commons.cloudnative.docker;

public abstract class BaseConnectionSettings implements IConnectionSettings {
    private String name;

    protected BaseConnectionSettings(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }
}
