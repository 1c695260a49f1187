package com.tordenix.commons.resource;

import java.util.ResourceBundle;

/**
 * The messages shown to the user, read from InformationPrompt.properties.
 */
public class InformationPromptResourceBundle {
    /**
     * Loaded once when the class is first used; a missing bundle fails that first use with
     * MissingResourceException.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("InformationPrompt");

    public static String getStringMessage(String key) {
        // An unknown key throws MissingResourceException, not null.
        return BUNDLE.getString(key);
    }
}
