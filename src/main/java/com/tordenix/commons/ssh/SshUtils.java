package com.tordenix.commons.ssh;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SshUtils {

    private final static SshLibrary DEFAULT = SshLibrary.SSHJ;

    /**
     * current SSH libraray type
     */
    private final static String SSH_LIBRARY_KEY = "ACT_CUR_SSH_LIBRARY";

    private static Logger logger = LogManager.getLogger(SshUtils.class);

    /**
     * get ssh library from system.properties
     *
     * @return
     */
    public static SshLibrary currentSshLibrary() {
        // An absent, unknown or wrong-case value falls back to SSHJ. A bad value is logged only at
        // debug.
        String sshLibraryStr = System.getProperty(SSH_LIBRARY_KEY);
        if (sshLibraryStr == null) {
            return DEFAULT;
        }
        try {
            return SshLibrary.valueOf(sshLibraryStr);
        } catch (Exception ex) {
            logger.debug("get current ssh library error", ex);
        }
        return DEFAULT;
    }

    /**
     * set the ssh library to library
     *
     * @param library
     */
    public static void setCurrentSshLibrary(SshLibrary library) {
        // Sets a JVM-wide property, so every later defaultManager call in the process follows it.
        System.setProperty(SSH_LIBRARY_KEY, library.name());
    }

    /**
     * A path as one word of a remote command: single-quoted for a Linux shell, double-quoted for
     * a Windows one.
     */
    public static String quotePath(String path, boolean isLinux) {
        // For Linux each embedded quote becomes '\'' (close, escaped quote, reopen), so a'b
        // becomes 'a'\''b'. Windows paths are wrapped in double quotes as they are.
        return isLinux ? "'" + path.replace("'", "'\\''") + "'" : "\"" + path + "\"";
    }
}
