/*
 * Keeps BasicParam options in a LinkedHashSet, so iteration follows deserialization order. The
 * setter accepts only a LinkedHashSet, which keeps that ordering.
 */
package com.tordenix.commons.sca.entity;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * common options param: packaging, javaVersion, language, bootVersion
 */
public class CommonMetadata extends BasicMetadata{

    private Set<BasicParam> values = new LinkedHashSet<>();

    public Set<BasicParam> getValues() {
        return values;
    }

    public void setValues(LinkedHashSet<BasicParam> values) {
        this.values = values;
    }
}
