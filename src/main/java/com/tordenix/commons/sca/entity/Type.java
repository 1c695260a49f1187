/*
 * Maps the string kinds in the generator metadata to enum constants, both through Jackson's
 * JsonProperty names and through a manual lookup in fromType.
 */
package com.tordenix.commons.sca.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Type {
    /**
     * JsonProperty makes Jackson read and write these exact strings instead of the constant names,
     * so "single-select" maps to SINGLE_SELECT.
     */
    @JsonProperty("action") ACTION("action"),
    @JsonProperty("single-select") SINGLE_SELECT("single-select"),
    @JsonProperty("hierarchical-multi-select") HIERARCHICAL_MULTI_SELECT("hierarchical-multi-select"),
    @JsonProperty("text") TEXT("text");

    private String type;

    public String getType() {
        return type;
    }

    Type(String type) {
        this.type = type;
    }

    /**
     * Scans the constants in declaration order and matches case-sensitively, for example "text"
     * gives TEXT. "Text", an unknown value or null gives null rather than an exception.
     */
    public static Type fromType(String type) {
        for (Type b : Type.values()) {
            if (String.valueOf(b.type).equals(type)) {
                return b;
            }
        }
        return null;
    }
}
