/*
 * Collects the string keys that the plugin's executor and task share: label keys passed to the
 * label service, property and credential-map keys, the AWS run-command document names, the status
 * values that the task's polling switch compares against, and the poll limit. Implementing classes
 * read these as unqualified names.
 */
package com.valvono.plugin.awsrunoscommand;

public interface AWSGuestOSCommandConstants {
    // user inputs
    String COMMAND_STRING = "keyCommandString";

    // localised labels in I18N.properties
    String I18N_TASK_NAME = "TASK_NAME";
    /**
     * Used as map keys for the access and secret key values read from the managed system's
     * credentials.
     */
    String ACCESS_KEY = "Access Key";
    String SECRET_KEY = "Secret Key";
    String OS_FAMILY = "osFamily";
    String MANAGEMENT_SERVER = "managementServer";
    /**
     * The VM property under this key is cast to a reference, and its display name is taken as the
     * availability zone.
     */
    String DATACENTER = "datacenter";
    String I18N_SUCCESSFUL = "successfulCommandMessage";
    String I18N_FAILURE = "failedCommandMessage";
    String I18N_STRING_LENGTH_ERROR = "stringLengthErrorMessage";
    String I18N_IS_REQUIRED_ERROR = "isRequiredErrorMessage";
    String I18N_AWS_CREATE_CLIENT_FAILURE = "errorCreatingAWSCLient";
    String I18N_BAD_VM_TARGET = "errorBadTarget";
    String I18N_NO_VM_TARGET = "noVMTarget";
    String I18N_NO_COMMAND_STRING = "errorGetCommandString";
    String I18N_NO_MANAGED_SYSTEM = "errorFindManagedSystem";
    String I18N_NO_CREDENTIALS = "errorLoadingCredentials";
    String I18N_NO_AZ = "errorGettingAZone";
    String I18N_NO_REGIONS = "errorGettingAWSRegions";
    String I18N_FOUND_REGION = "successGettingRegion";
    String I18N_NO_REGION = "errorNoRegionFound";
    String I18N_ERROR_LOADING_REGION = "errorLoadingregion";
    String I18N_ERROR_STARTING_TASK = "errorStartingTask";
    String I18N_NO_OS_FAMILY = "errorGettingOSFamily";
    String I18N_UNSUPPORTED_OS_FAMILY = "errorUnsupportedOSFamily";
    String I18N_EXECUTE_SHELL_COMMAND = "executeShellScript";
    String I18N_EXECUTE_POWERSHELL_COMMAND = "executePowershellScript";
    String I18N_FAILURE_DELIVERY_TIMEOUT = "failedDeliveryTimeout";
    String I18N_FAILURE_EXECUTION_TIMEOUT = "failedExecutionTimeout";
    String I18N_FAILURE_UNDELIVERABLE = "failedCommandUndeliverable";
    String I18N_FAILURE_TERMINATED = "failedCommandTerminated";
    String I18N_FAILURE_CANCELED = "failedCommandCanceled";
    String I18N_FAILURE_FAILED = "failedCommandFailed";
    String I18N_SUCCESS_SUCCESSFUL = "succeessCommandExecuted";

    // constants for use within code
    String OS_WINDOWS = "Windows";
    String OS_LINUX = "Linux";
    /**
     * The task picks one of these by OS family, compared case-insensitively with OS_WINDOWS and
     * OS_LINUX.
     */
    String WINDOWS_DOCUMENT = "AWS-RunPowerShellScript";
    String LINUX_DOCUMENT = "AWS-RunShellScript";
    /**
     * The task switches on these strings, so they must equal the returned status values exactly;
     * Pending and any unlisted value keep it polling.
     */
    String COMMAND_DELIVERY_TIMEOUT = "DeliveryTimedOut";
    String COMMAND_EXECUTION_TIMEOUT = "ExecutionTimedOut";
    String COMMAND_CANCELED = "Canceled";
    String COMMAND_UNDELIVERABLE = "Undeliverable";
    String COMMAND_TERMINATED = "Terminated";
    String COMMAND_FAILED = "Failed";
    String COMMAND_SUCCESS = "Success";
    String COMMAND_PENDING = "Pending";
    String VCOMMANDER_COMMENT = "By vCommander";
    String I18N_COMMAND_STATUS_PENDING = "commandStatusPending";
    String I18N_ERROR_BUILDING_TASK = "errorBuildingTask";
    /**
     * Upper bound on status polls. With a five-second sleep after each non-terminal poll, 721
     * polls wait about 3605 seconds, just over an hour.
     */
    int MAX_LOOPS = 721;

}
