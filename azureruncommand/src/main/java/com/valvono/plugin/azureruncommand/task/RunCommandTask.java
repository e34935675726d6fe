/*
 * Workflow task that runs the configured command on one Azure virtual machine and reports the
 * outcome. All of its setters must be called before execute, which RunCommandExecutor does:
 * labels, workflow service, remote id, command, credential and client, plus setWindows or setLinux
 * to pick the command id. execute substitutes the credential placeholders, runs the command,
 * records the output as comments and maps the outcome to a result code.
 */
package com.valvono.plugin.azureruncommand.task;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.plugin.azureruncommand.AzureClientWrapper;
import com.valvono.plugin.azureruncommand.AzureCommandIds;
import com.valvono.plugin.azureruncommand.AzureResultWrapper;
import com.valvono.plugin.azureruncommand.Constants;
import com.valvono.workflow.plugin.StepPluginTask;
import com.valvono.workflow.plugin.services.Labels;
import com.valvono.workflow.plugin.services.Workflows;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunCommandTask implements StepPluginTask, Constants {
    private final static Logger log = LoggerFactory.getLogger("wfplugins.azureruncommand.task");

    /* Service injected attributes */
    private Labels labels;
    private Workflows workflows;

   private AzureClientWrapper client;

   /* Use to identify server when executing Azure commands */
   private String remoteId;

   /* Fields collected during executeStep for use during task execution */
    private String command;
    /**
     * Set only by setWindows or setLinux, so it stays null if neither is called.
     */
    private String commandId;
    private String username;
    private String password;

    @Override
    public String getTaskName() {
        return labels.getLabel(I18N_TASK_NAME);
    }

    @Override
    public WorkflowTaskResult execute() throws ValvonoException {

        log.debug("Asking Azure to RunCommand '{}' with script '{}'", commandId, command);
        try {
            // Placeholders are replaced here rather than in setCommand, so the debug log above
            // prints the command with the placeholders still in it. A null username or password
            // makes replace throw NullPointerException, which the catch below turns into the "20"
            // result.
            AzureResultWrapper result = client.runCommand(
                    remoteId,
                    command.replace(ENV_CREDENTIAL_USERNAME, username).replace(ENV_CREDENTIAL_PASSWORD, password),
                    commandId);
            // Stdout is recorded with the flag false and stderr with it true, and both are
            // recorded even when empty.
            workflows.recordComment(result.getStdOut(), false);
            workflows.recordComment(result.getStdErr(), true);

            // Code "10" means Azure answered but some status code did not contain "succeeded"; "0"
            // means every code did, or none were returned.
            if (result.hasError()) {
                return new WorkflowTaskResult("Error", "10", false, labels.getLabel(I18N_COMMAND_NON_ZERO), "");
            } else {
                return new WorkflowTaskResult("Done", "0", true, labels.getLabel(I18N_COMMAND_SUCCESS), null);
            }

        } catch (Exception e) {
            // Any exception thrown while running the command or recording its output ends as code
            // "20", with the exception text formatted into the failed-command label.
            return new WorkflowTaskResult("Failed", "20", false, String.format(labels.getLabel(I18N_COMMAND_FAILED), e), "");
        }

    }

    @Override
    public Map<ManagedObjectReference, Boolean> getLockableResources() {
       // no resources lockable
        return new HashMap<ManagedObjectReference, Boolean>();
    }

    @Override
    public Collection<? extends ManagedObjectReference> getRelatedObjects() {
        // no resources updateable
        return new HashSet<ManagedObjectReference>();
    }

    public void setLabels(Labels labels) {
        this.labels = labels;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public void setAzureClient(AzureClientWrapper client) {
        this.client = client;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setENVCred(String username, String password) {
        this.username = username;
        this.password = password;
    }


    public void setWindows() {
        commandId = AzureCommandIds.RUN_POWERSHELL_SCRIPT;
    }

    public void setLinux() {
        commandId = AzureCommandIds.RUN_SHELL_SCRIPT;
    }

    public void setWorkflowService(Workflows workflows) {
        this.workflows = workflows;
    }
}
