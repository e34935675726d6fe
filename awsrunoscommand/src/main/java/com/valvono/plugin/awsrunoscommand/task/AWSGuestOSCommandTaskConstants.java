package com.valvono.plugin.awsrunoscommand.task;

/**
 * Interface holding constants for the guest OS command task.
 *
 */
public interface AWSGuestOSCommandTaskConstants {
    // user inputs
	String COMMAND_STRING = "Command String";

    // label texts
    String I18N_TASK_NAME = "AWS Execute Guest OS Command";
    /**
     * AWSGuestOSCommandTask takes its constants from AWSGuestOSCommandConstants instead.
     */
    String I18N_SUCCESSFUL = "successful";
}
