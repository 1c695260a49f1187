/*
 * Maps the top-level "_links" block of the generator metadata to five named LinkItem entries. Four
 * of them use hyphenated JSON keys through JsonProperty.
 */
package com.tordenix.commons.sca.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LinkMetadata {
    /**
     * Hyphenated JSON keys cannot be Java field names, so JsonProperty binds "maven-project" and
     * the other three to camel-case fields.
     */
    @JsonProperty("maven-project")
    private LinkItem mavenProject;
    @JsonProperty("maven-build")
    private LinkItem mavenBuild;
    @JsonProperty("gradle-project")
    private LinkItem gradleProject;
    @JsonProperty("gradle-build")
    private LinkItem gradleBuild;
    /**
     * Bound by its own name, "dependencies", without an annotation.
     */
    private LinkItem dependencies;

    public LinkItem getMavenProject() {
        return mavenProject;
    }

    public void setMavenProject(LinkItem mavenProject) {
        this.mavenProject = mavenProject;
    }

    public LinkItem getMavenBuild() {
        return mavenBuild;
    }

    public void setMavenBuild(LinkItem mavenBuild) {
        this.mavenBuild = mavenBuild;
    }

    public LinkItem getGradleProject() {
        return gradleProject;
    }

    public void setGradleProject(LinkItem gradleProject) {
        this.gradleProject = gradleProject;
    }

    public LinkItem getGradleBuild() {
        return gradleBuild;
    }

    public void setGradleBuild(LinkItem gradleBuild) {
        this.gradleBuild = gradleBuild;
    }

    public LinkItem getDependencies() {
        return dependencies;
    }

    public void setDependencies(LinkItem dependencies) {
        this.dependencies = dependencies;
    }

    /**
     * Holds one link's href and its templated flag. Being a non-static inner class, each instance
     * belongs to an enclosing LinkMetadata.
     */
    public class LinkItem {
        private String href;
        private Boolean templated;

        public String getHref() {
            return href;
        }

        public void setHref(String href) {
            this.href = href;
        }

        public Boolean getTemplated() {
            return templated;
        }

        public void setTemplated(Boolean templated) {
            this.templated = templated;
        }
    }
}
