/*
 * Selects which host AcrRepository returns from its domain list. Each constant also carries a
 * lowercase label, readable through the deprecated getValue.
 */
package com.tordenix.commons.cloudnative.model;

public enum RegistoryType {
    REGISTRY("registry"),
    REGISTRY_VPC("registry-vpc"),
    REGISTRY_INTERNAL("registry-internal");

    @Deprecated
    private String value;

    RegistoryType(String value) {
        this.value = value;
    }

    @Deprecated
    public String getValue() {
        return value;
    }
}
