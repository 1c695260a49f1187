/*
 * Describes how to reach a cluster: a kubeconfig file plus either a custom-cluster flag or a
 * cluster id. Each two-argument constructor fills only its own pair and leaves the other field at
 * null or false.
 */
package com.tordenix.commons.cloudnative.model;

import java.io.File;

public class ClusterTypeModel {
    private File kubConfigFile;

    private String clusterId;

    private boolean isCustomCluster;

    public ClusterTypeModel(){
    }

    public ClusterTypeModel(File kubConfigFile, boolean isCustomCluster) {
        this.kubConfigFile = kubConfigFile;
        this.isCustomCluster = isCustomCluster;
    }

    /**
     * Leaves isCustomCluster at false.
     */
    public ClusterTypeModel(File kubConfigFile, String clusterId) {
        this.kubConfigFile = kubConfigFile;
        this.clusterId = clusterId;
    }

    public File getKubConfigFile() {
        return kubConfigFile;
    }

    public void setKubConfigFile(File kubConfigFile) {
        this.kubConfigFile = kubConfigFile;
    }

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public boolean isCustomCluster() {
        return isCustomCluster;
    }

    public void setCustomCluster(boolean customCluster) {
        isCustomCluster = customCluster;
    }
}
