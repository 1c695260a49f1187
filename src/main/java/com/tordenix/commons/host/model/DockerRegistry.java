package com.tordenix.commons.host.model;

/**
 * A stored Docker registry, held by a deploy model.
 */
public class DockerRegistry {
}
