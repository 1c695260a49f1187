package com.tordenix.commons.ecs;

/**
 * Script types of a cloud assistant command.
 */
public enum ScriptTypeEnum {
    /**
     * The value is sent as the command's Type when it is created.
     */
    RUN_SHELL_SCRIPT("RunShellScript");

    private final String value;

    ScriptTypeEnum(String value) {
        this.value = value;
    }

    /**
     * The API's name of the command type.
     */
    public String getValue() {
        return value;
    }
}
