package com.valvono.plugin.awsrunoscommand.workflow;

/**
 * Interface holding constants for the guest OS command executor step.
 *
 */
public interface AWSGuestOSCommandExecutorStepConstants {
    // user inputs
	String COMMAND_STRING = "Command String";
}
