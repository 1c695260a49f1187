/*
 * Lists the SSH daemon kinds, each tagged with a marker string, and checks whether a given string
 * names an accepted kind. Only OPEN_SSH_FOR_WINDOWS and FREE_SSH_DAEMON are in the accepted list;
 * POWER_SHELL_SERVER has a marker but is not accepted.
 */
package com.tordenix.commons.ssh;

import java.util.Arrays;
import java.util.List;

/**
 *
 * Support Ssh daemon type
 *
 **/
public enum SshDaemonType {

    /**
     * open ssh for windows
     */
    OPEN_SSH_FOR_WINDOWS("Windows"),
    POWER_SHELL_SERVER("PowerShell Server"),

    /**
     * freeSSHd
     */
    FREE_SSH_DAEMON("WeOnlyDo");

    /**
     * Order only affects which marker is tried first; any match ends the search.
     */
    private static List<SshDaemonType> support = Arrays.asList(OPEN_SSH_FOR_WINDOWS, FREE_SSH_DAEMON);

    public static boolean isSupport(String flag) {

        if (flag == null) {
            return false;
        }

        boolean result = false;

        for (SshDaemonType type : support) {

            // Substring test, so a flag such as "server for Windows" is accepted because it
            // contains "Windows".
            if (flag.contains(type.flag)) {
                result = true;
                break;
            }
        }

        return result;
    }

    private String flag;

    SshDaemonType(String flag) {
        this.flag = flag;
    }

    public String getFlag() {
        return flag;
    }
}
