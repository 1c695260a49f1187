/*
 * Holds a namespace name, taken either from a plain string or from the metadata of a client
 * V1Namespace.
 */
package com.tordenix.commons.cloudnative.model;

import io.kubernetes.client.models.V1Namespace;

public class K8sNamespace {

    private String name;

    public K8sNamespace(String name){
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public K8sNamespace(V1Namespace v1Namespace){
        // Throws NullPointerException when the namespace has no metadata.
        this.name = v1Namespace.getMetadata().getName();
    }
}
