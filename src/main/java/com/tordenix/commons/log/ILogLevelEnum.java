package com.tordenix.commons.log;

/**
 * The level of a console line: its prefix, and the indent that lines up the lines under it.
 */
public enum ILogLevelEnum {
    INFO("[INFO] "),
    WARN("[WARN] "),
    ERROR("[ERROR] "),
    DEBUG("[DEBUG] ");

    private final String show;

    ILogLevelEnum(String show) {
        this.show = show;
    }

    public String getShow() {
        return show;
    }

    /**
     * As wide as the prefix: "[INFO] " gives 7 spaces and "[ERROR] " gives 8.
     */
    public String getAlign() {
        return " ".repeat(show.length());
    }
}
