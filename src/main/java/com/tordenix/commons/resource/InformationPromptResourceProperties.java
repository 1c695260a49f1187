package com.tordenix.commons.resource;

/**
 * Keys of the messages shown to the user, in InformationPrompt.properties.
 */
public class InformationPromptResourceProperties {
    /**
     * Each key must exist in InformationPrompt.properties, or getStringMessage throws.
     */
    public static final String DEPLOY_FILE_DOWNLOAD_TIMEOUT = "deploy.file.download.timeout";
    public static final String DEPLOY_FILE_DOWNLOAD_FAILED = "deploy.file.download.failed";
}
