/*
 * Kinds of workload controller handled: Kubernetes deployments and stateful sets.
 */
package com.tordenix.commons.cloudnative.model;

public enum ControllerType {
    //deployment，statefulset
    DEPLOYMENT, STATEFULSET
}
