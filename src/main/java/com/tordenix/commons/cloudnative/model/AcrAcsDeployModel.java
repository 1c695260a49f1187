/*
 * Mutable bean that groups image build inputs, registry details, Kubernetes target settings and
 * controller settings. It has no logic: each getter returns the field exactly as last set. Object
 * fields stay null and boolean flags stay false until set. Nothing here checks that related fields
 * are filled together, or that they agree with each other.
 */
package com.tordenix.commons.cloudnative.model;

import com.tordenix.commons.host.model.DockerRegistry;

import java.util.List;

public class AcrAcsDeployModel {

    private String repositoryRegionId;

    /**
     * DockerModel.getDefaultForCurrentOS can supply a per-platform value, but nothing here calls
     * it, so this stays null until set.
     */
    private DockerModel dockerModel;

    private DockerRegistry dockerRegistry;

    /**
     * Held apart from the address AcrRepository derives from a RegistoryType, and no code here
     * keeps the two in step.
     */
    private String acrRegistryAddress;

    /**
     * Primitive flag, so it reads false until setAutoVersion(true) is called.
     */
    private boolean autoVersion;

    /**
     * The accessors are isCustomRepository and setCustomRepository, so bean tools see the property
     * as customRepository. The flag below is likewise seen as customK8s.
     */
    private boolean isCustomRepository;
    private boolean isCustomK8s;

    /**
     * Plain strings, returned unchanged by their getters.
     */
    private String ak;
    private String sk;

    private String imageTag;
    private String imageRepoName;
    private String acrNamespace;

    private String contextDirectory;
    private String dockerFilePath;
    /**
     * Primitive flag that defaults to false.
     */
    private boolean onlyDeployImage;

    private String k8sConfigFilePath;
    private String clusterId;

    private String controllerName;

    private String k8sNamespace;

    /**
     * setContainers stores the caller's list reference, so later changes to that list show through
     * getContainers.
     */
    private List<String> containers;
    /**
     * DEPLOYMENT or STATEFULSET, or null until set.
     */
    private ControllerType controllerType;

    /**
     * The same enum that AcrRepository.getRegistryAddress switches on to choose a host. It is null
     * until set.
     */
    private RegistoryType registoryType;

    public RegistoryType getRegistoryType() {
        return registoryType;
    }

    public void setRegistoryType(RegistoryType registoryType) {
        this.registoryType = registoryType;
    }

    public DockerModel getDockerModel() {
        return dockerModel;
    }

    public void setDockerModel(DockerModel dockerModel) {
        this.dockerModel = dockerModel;
    }

    public DockerRegistry getDockerRegistry() {
        return dockerRegistry;
    }

    public void setDockerRegistry(DockerRegistry dockerRegistry) {
        this.dockerRegistry = dockerRegistry;
    }

    public boolean isAutoVersion() {
        return autoVersion;
    }

    public void setAutoVersion(boolean autoVersion) {
        this.autoVersion = autoVersion;
    }

    public boolean isCustomRepository() {
        return isCustomRepository;
    }

    public void setCustomRepository(boolean customRepository) {
        isCustomRepository = customRepository;
    }

    public boolean isCustomK8s() {
        return isCustomK8s;
    }

    public void setCustomK8s(boolean customK8s) {
        isCustomK8s = customK8s;
    }

    public String getAk() {
        return ak;
    }

    public void setAk(String ak) {
        this.ak = ak;
    }

    public String getSk() {
        return sk;
    }

    public void setSk(String sk) {
        this.sk = sk;
    }

    public String getImageTag() {
        return imageTag;
    }

    public void setImageTag(String imageTag) {
        this.imageTag = imageTag;
    }

    public String getImageRepoName() {
        return imageRepoName;
    }

    public void setImageRepoName(String imageRepoName) {
        this.imageRepoName = imageRepoName;
    }

    public String getAcrNamespace() {
        return acrNamespace;
    }

    public void setAcrNamespace(String acrNamespace) {
        this.acrNamespace = acrNamespace;
    }

    public String getContextDirectory() {
        return contextDirectory;
    }

    public void setContextDirectory(String contextDirectory) {
        this.contextDirectory = contextDirectory;
    }

    public String getDockerFilePath() {
        return dockerFilePath;
    }

    public void setDockerFilePath(String dockerFilePath) {
        this.dockerFilePath = dockerFilePath;
    }

    public boolean isOnlyDeployImage() {
        return onlyDeployImage;
    }

    public void setOnlyDeployImage(boolean onlyDeployImage) {
        this.onlyDeployImage = onlyDeployImage;
    }

    public String getK8sConfigFilePath() {
        return k8sConfigFilePath;
    }

    public void setK8sConfigFilePath(String k8sConfigFilePath) {
        this.k8sConfigFilePath = k8sConfigFilePath;
    }

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public String getControllerName() {
        return controllerName;
    }

    public void setControllerName(String controllerName) {
        this.controllerName = controllerName;
    }

    public String getK8sNamespace() {
        return k8sNamespace;
    }

    public void setK8sNamespace(String k8sNamespace) {
        this.k8sNamespace = k8sNamespace;
    }

    public List<String> getContainers() {
        return containers;
    }

    public void setContainers(List<String> containers) {
        this.containers = containers;
    }

    public ControllerType getControllerType() {
        return controllerType;
    }

    public void setControllerType(ControllerType controllerType) {
        this.controllerType = controllerType;
    }

    public String getAcrRegistryAddress() {
        return acrRegistryAddress;
    }

    public void setAcrRegistryAddress(String acrRegistryAddress) {
        this.acrRegistryAddress = acrRegistryAddress;
    }

    public String getRepositoryRegionId() {
        return repositoryRegionId;
    }

    public void setRepositoryRegionId(String repositoryRegionId) {
        this.repositoryRegionId = repositoryRegionId;
    }
}
