package com.tordenix.commons.command.windows.powershell;

/**
 * Commands that a Windows host runs through PowerShell.
 */
public class PowerShellCommand {

    /**
     * Prints the charset name of the shell's output, e.g. "gb2312" or "utf-8".
     */
    public String shellDefaultEncoding() {
        // -NoProfile stops profile scripts from running, so their output cannot mix with the
        // charset name.
        return "powershell -NoProfile -Command \"[Console]::OutputEncoding.WebName\"";
    }
}
