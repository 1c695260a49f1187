package com.tordenix.commons.ecs;

/**
 * Shell error lines that are shown to the user in plain words. Each matches a line ending with
 * its error, such as "bash: /opt/app: Permission denied", whose path sits between the first ": "
 * and the last ":".
 */
public enum ErrorInfoConvertEnum {
    PERMISSION_DENIED(": Permission denied", "Permission denied, check the access rights of"),
    NO_SUCH_FILE(": No such file or directory", "No such file or directory:"),
    COMMAND_NOT_FOUND(": command not found", "Command not found, install it on the host first:");

    private final String error;
    private final String display;

    ErrorInfoConvertEnum(String error, String display) {
        this.error = error;
        this.display = display;
    }

    /**
     * The text shown for a known error line, or "" for any other line.
     */
    public static String getDisplay(String line) {
        // A null line is the same as an unknown one and gives "".
        if (line != null) {
            for (ErrorInfoConvertEnum e : values()) {
                // Trimming lets a line with trailing spaces or a newline still match; the match is
                // case-sensitive and the first constant in declaration order wins, e.g. "bash:
                // foo: command not found  " gives COMMAND_NOT_FOUND.
                if (line.trim().endsWith(e.error)) {
                    return e.display;
                }
            }
        }
        return "";
    }
}
