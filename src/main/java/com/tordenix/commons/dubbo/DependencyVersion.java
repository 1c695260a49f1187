package com.tordenix.commons.dubbo;

/**
 * Maven coordinates of a Dubbo release, or of its dependencies BOM, read from the JSON lists
 * ResourceLoaderUtils loads.
 */
public class DependencyVersion {
    /**
     * No setter or constructor writes these; they stay null unless a reader sets the fields
     * directly.
     */
    private String groupId;
    private String artifactId;
    private String version;

    public String getGroupId() {
        return groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public String getVersion() {
        return version;
    }

    public enum Dependency_TYPE {
        /**
         * The Dubbo releases the generator offers.
         */
        DUBBO_VERSION("dubbo/dubbo-versions.json"),
        /**
         * The dependencies BOM of each release from 2.6.1 on.
         */
        DUBBO_DEPENDENCIES("dubbo/dubbo-dependencies.json");

        private final String resourcePath;

        Dependency_TYPE(String resourcePath) {
            // Paths are relative with no leading slash, e.g. dubbo/dubbo-versions.json.
            this.resourcePath = resourcePath;
        }

        public String getResourcePath() {
            return resourcePath;
        }
    }
}
