/*
 * Holds the dependency entries as DependencyItem values in a LinkedHashSet, so iteration follows
 * deserialization order.
 */
package com.tordenix.commons.sca.entity;

import java.util.LinkedHashSet;
import java.util.Set;

public class DependencyMetadata extends BasicMetadata {

    private Set<DependencyItem> values = new LinkedHashSet<>();

    public Set<DependencyItem> getValues() {
        return values;
    }

    public void setValues(LinkedHashSet<DependencyItem> values) {
        this.values = values;
    }
}
