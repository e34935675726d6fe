package com.valvono.plugin.azureruncommand;

/**
 * Constants shared by the plugin's executor and task
 */
public interface Constants {

    /*
     * Label keys
     */
    String I18N_TASK_NAME = "taskName";
    String I18N_COMMAND_FAILED = "commandFailed";
    String I18N_COMMAND_SUCCESS = "commandSuccess";
    String I18N_COMMAND_NON_ZERO = "commandNonZero";

    /*
     * Config values
     */
    String KEY_COMMAND = "command";

    /**
     * Object properties and their expected values
     */

    String PROP_MANAGEMENT_SERVER = "managementServer";
    String PROP_MANAGEMENT_SERVER_TYPE =  "managementServerType";
    String PROP_OS_FAMILY = "osFamily";
    String OS_FAMILY_WINDOWS = "WINDOWS";
    /**
     * Value of managementServerType that marks an Azure-managed target.
     */
    String MANAGEMENT_TYPE_AZURE = "MS_ARM";
    /**
     * Case-sensitive substring that every status code must contain for the run to count as
     * successful.
     */
    String AZURE_SUCCESS_STATUS = "succeeded";


    /**
     * Placeholders in the command that are replaced with the system credential
     */
    String ENV_CREDENTIAL_USERNAME = "%{provided_credential.username}";
    /**
     * Both placeholders are replaced literally in the command text, with no escaping of the
     * substituted values.
     */
    String ENV_CREDENTIAL_PASSWORD = "%{provided_credential.password}";

}
