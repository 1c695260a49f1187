package com.tordenix.commons.sca.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One field of the starter service's form: its kind and its default value.
 */
public class BasicMetadata {
    private Type type;

    /**
     * "default" is a Java keyword, so the JSON field is mapped to a different field name.
     */
    @JsonProperty("default")
    private String defaultValue;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
