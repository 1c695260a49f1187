package com.tordenix.commons.cloudnative.model;

import io.kubernetes.client.models.V1Container;

/**
 * Display summary of one container of a controller: its name and image.
 */
public class Container {
    private final String name;
    private final String image;

    /**
     * The container must not be null; a missing name or image stays null.
     */
    public Container(V1Container container) {
        this.name = container.getName();
        this.image = container.getImage();
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }
}
