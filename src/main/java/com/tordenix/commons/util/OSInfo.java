package com.tordenix.commons.util;

public class OSInfo {

    public static boolean isWindows() {
        // A missing os.name counts as not Windows; case is ignored.
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
