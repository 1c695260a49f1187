package com.tordenix.commons.sca.entity;

import java.util.List;

/**
 * What the user chose for a project the starter service generates; action is the chosen build
 * type's action, such as "starter.zip".
 */
public class GeneratorModel {
    /**
     * All fields are null until set; nothing here checks them.
     */
    private String action;
    private String type;
    private String language;
    /**
     * A String here, e.g. "11", unlike the int in DubboWizardModel.
     */
    private String javaVersion;
    private String packaging;
    private String bootVersion;
    private String groupId;
    private String artifactId;
    private String name;
    private String description;
    private String packageName;
    /**
     * Null until set; the list is held as given, not copied.
     */
    private List<String> dependencies;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public void setJavaVersion(String javaVersion) {
        this.javaVersion = javaVersion;
    }

    public String getPackaging() {
        return packaging;
    }

    public void setPackaging(String packaging) {
        this.packaging = packaging;
    }

    public String getBootVersion() {
        return bootVersion;
    }

    public void setBootVersion(String bootVersion) {
        this.bootVersion = bootVersion;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public List<String> getDependencies() {
        return dependencies;
    }

    public void setDependencies(List<String> dependencies) {
        this.dependencies = dependencies;
    }
}
