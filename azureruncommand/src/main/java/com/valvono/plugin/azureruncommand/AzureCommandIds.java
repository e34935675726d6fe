package com.valvono.plugin.azureruncommand;

/**
 * Command ids used with Azure Run Command
 */
public class AzureCommandIds {
    /**
     * Used for Windows targets. Every other OS family gets RUN_SHELL_SCRIPT.
     */
    public static final String RUN_POWERSHELL_SCRIPT = "RunPowerShellScript";
    public static final String RUN_SHELL_SCRIPT = "RunShellScript";
}
