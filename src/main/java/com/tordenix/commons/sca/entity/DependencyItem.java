package com.tordenix.commons.sca.entity;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A named group of dependencies, in the server's order.
 */
public class DependencyItem {
    private String name;
    /**
     * A LinkedHashSet keeps the server's order and drops entries that are equal by
     * DependencyParam's equals.
     */
    private Set<DependencyParam> values = new LinkedHashSet<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<DependencyParam> getValues() {
        return values;
    }

    /**
     * Takes a LinkedHashSet so the order holds after replacing; the given set itself is held, not
     * a copy.
     */
    public void setValues(LinkedHashSet<DependencyParam> values) {
        this.values = values;
    }
}
