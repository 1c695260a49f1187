/*
 * Root object that getProjectMetadata deserializes from the generator's JSON. Option lists use
 * richer types: dependencies as DependencyMetadata, type as BuildTypeMetadata, and packaging,
 * javaVersion, language and bootVersion as CommonMetadata. Free-form fields use BasicMetadata. The
 * "_links" block is mapped to LinkMetadata. Fields the response omits stay null, so callers must
 * check before use.
 */
package com.tordenix.commons.sca.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Lets unknown top-level keys through even though ScaService turns FAIL_ON_UNKNOWN_PROPERTIES on.
 * Nested types do not inherit this setting.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScaMetadata {

    /**
     * The JSON key starts with an underscore, so it is bound explicitly to linkMetadata.
     */
    @JsonProperty("_links")
    private LinkMetadata linkMetadata;
    private DependencyMetadata dependencies;
    private BuildTypeMetadata type;
    /**
     * These four share CommonMetadata because each is an ordered list of BasicParam choices.
     */
    private CommonMetadata packaging;
    private CommonMetadata javaVersion;
    private CommonMetadata language;
    private CommonMetadata bootVersion;
    /**
     * Fields shown as plain BasicMetadata carry no option list of their own.
     */
    private BasicMetadata groupId;
    private BasicMetadata artifactId;
    private BasicMetadata version;
    private BasicMetadata name;
    private BasicMetadata description;
    private BasicMetadata packageName;

    public DependencyMetadata getDependencies() {
        return dependencies;
    }

    public void setDependencies(DependencyMetadata dependencies) {
        this.dependencies = dependencies;
    }

    public BuildTypeMetadata getType() {
        return type;
    }

    public void setType(BuildTypeMetadata type) {
        this.type = type;
    }

    public CommonMetadata getPackaging() {
        return packaging;
    }

    public void setPackaging(CommonMetadata packaging) {
        this.packaging = packaging;
    }

    public CommonMetadata getJavaVersion() {
        return javaVersion;
    }

    public void setJavaVersion(CommonMetadata javaVersion) {
        this.javaVersion = javaVersion;
    }

    public CommonMetadata getLanguage() {
        return language;
    }

    public void setLanguage(CommonMetadata language) {
        this.language = language;
    }

    public CommonMetadata getBootVersion() {
        return bootVersion;
    }

    public void setBootVersion(CommonMetadata bootVersion) {
        this.bootVersion = bootVersion;
    }

    public BasicMetadata getGroupId() {
        return groupId;
    }

    public void setGroupId(BasicMetadata groupId) {
        this.groupId = groupId;
    }

    public BasicMetadata getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(BasicMetadata artifactId) {
        this.artifactId = artifactId;
    }

    public BasicMetadata getVersion() {
        return version;
    }

    public void setVersion(BasicMetadata version) {
        this.version = version;
    }

    public BasicMetadata getName() {
        return name;
    }

    public void setName(BasicMetadata name) {
        this.name = name;
    }

    public BasicMetadata getDescription() {
        return description;
    }

    public void setDescription(BasicMetadata description) {
        this.description = description;
    }

    public BasicMetadata getPackageName() {
        return packageName;
    }

    public void setPackageName(BasicMetadata packageName) {
        this.packageName = packageName;
    }
}
