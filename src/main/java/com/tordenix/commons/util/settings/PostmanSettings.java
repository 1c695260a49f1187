package com.tordenix.commons.util.settings;

/**
 * The settings of the request tool, stored by GlobalConfigs.PostmanSettings as JSON. It has no
 * options yet.
 */
public class PostmanSettings {
}
