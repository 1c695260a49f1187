/*
 * Holds the build-type options as BuildTypeParam entries in a LinkedHashSet, so iteration follows
 * deserialization order.
 */
package com.tordenix.commons.sca.entity;

import java.util.LinkedHashSet;
import java.util.Set;

public class BuildTypeMetadata extends BasicMetadata {

    private Set<BuildTypeParam> values = new LinkedHashSet<>();

    public Set<BuildTypeParam> getValues() {
        return values;
    }

    public void setValues(LinkedHashSet<BuildTypeParam> values) {
        this.values = values;
    }
}
