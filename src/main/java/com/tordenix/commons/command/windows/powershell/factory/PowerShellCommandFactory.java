package com.tordenix.commons.command.windows.powershell.factory;

import com.tordenix.commons.command.windows.powershell.PowerShellCommand;
import com.tordenix.commons.log.ILog;

/**
 * Gives the PowerShell commands for a Windows host.
 */
public class PowerShellCommandFactory {
    private final ILog log;

    public PowerShellCommandFactory(ILog log) {
        this.log = log;
    }

    /**
     * Logs first, then returns a new instance on each call; there is only one kind.
     */
    public PowerShellCommand selectCommand() {
        log.debug("select the PowerShell commands");
        return new PowerShellCommand();
    }
}
