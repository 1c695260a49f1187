package com.tordenix.commons.dubbo;

/**
 * What the project wizard asks: where and under which coordinates the Dubbo project is made,
 * which Dubbo, Spring Boot and Java versions it uses, how it is configured and which registry it
 * uses, and which modules it has.
 */
public class DubboWizardModel {
    /**
     * Folder the project is made in; the coordinates below are the project's own.
     */
    private String rootPath;
    private String groupId;
    private String artifactId;
    private String version;
    private String packageName;
    /**
     * Coordinates of the parent POM.
     */
    private String parentGroupId;
    private String parentArtifactId;
    private String parentVersion;
    private String dubboVersion;
    /**
     * Empty for a project without Spring Boot.
     */
    private String springBootVersion;
    /**
     * A plain number such as 8 or 11; it is 0 until set.
     */
    private int javaVersion;
    private ConfigurationType configurationType;
    private Registry registry;
    /**
     * Together with hasConsumer, this tells which modules the project gets; both start false.
     */
    private boolean hasProvider;
    private boolean hasConsumer;
    private ProjectType projectType;

    public enum ConfigurationType {
        ANNOTATION, XML;

        /**
         * False for XML; a model whose type is unset holds null, so check that before calling
         * this.
         */
        public boolean isAnnotation() {
            return this == ANNOTATION;
        }
    }

    public enum Registry {
        MULTICAST, ZOOKEEPER, NACOS, EDAS;

        /**
         * These ask the enum value, so an unset registry on the model (null) must be checked
         * first.
         */
        public boolean isMulticast() {
            return this == MULTICAST;
        }

        public boolean isZookeeper() {
            return this == ZOOKEEPER;
        }

        public boolean isNacos() {
            return this == NACOS;
        }

        public boolean isEdas() {
            return this == EDAS;
        }
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getParentGroupId() {
        return parentGroupId;
    }

    public void setParentGroupId(String parentGroupId) {
        this.parentGroupId = parentGroupId;
    }

    public String getParentArtifactId() {
        return parentArtifactId;
    }

    public void setParentArtifactId(String parentArtifactId) {
        this.parentArtifactId = parentArtifactId;
    }

    public String getParentVersion() {
        return parentVersion;
    }

    public void setParentVersion(String parentVersion) {
        this.parentVersion = parentVersion;
    }

    public String getDubboVersion() {
        return dubboVersion;
    }

    public void setDubboVersion(String dubboVersion) {
        this.dubboVersion = dubboVersion;
    }

    public String getSpringBootVersion() {
        return springBootVersion;
    }

    public void setSpringBootVersion(String springBootVersion) {
        this.springBootVersion = springBootVersion;
    }

    public int getJavaVersion() {
        return javaVersion;
    }

    public void setJavaVersion(int javaVersion) {
        this.javaVersion = javaVersion;
    }

    public ConfigurationType getConfigurationType() {
        return configurationType;
    }

    public void setConfigurationType(ConfigurationType configurationType) {
        this.configurationType = configurationType;
    }

    public Registry getRegistry() {
        return registry;
    }

    public void setRegistry(Registry registry) {
        this.registry = registry;
    }

    public boolean isHasProvider() {
        return hasProvider;
    }

    public void setHasProvider(boolean hasProvider) {
        this.hasProvider = hasProvider;
    }

    public boolean isHasConsumer() {
        return hasConsumer;
    }

    public void setHasConsumer(boolean hasConsumer) {
        this.hasConsumer = hasConsumer;
    }

    public ProjectType getProjectType() {
        return projectType;
    }

    public void setProjectType(ProjectType projectType) {
        this.projectType = projectType;
    }
}
