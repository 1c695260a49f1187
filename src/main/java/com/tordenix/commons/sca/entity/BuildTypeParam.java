package com.tordenix.commons.sca.entity;

import java.util.Map;

/**
 * A build type, such as a Maven project, and the action that generates it.
 */
public class BuildTypeParam extends BasicParam {
    private String description;
    /**
     * The chosen type's action becomes GeneratorModel's action, such as "starter.zip".
     */
    private String action;
    /**
     * E.g. build=maven, format=project.
     */
    private Map<String, String> tags;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public void setTags(Map<String, String> tags) {
        this.tags = tags;
    }
}
