/*
 * Workflow step that runs a configured command on an Azure-managed target. isValidTarget admits
 * only targets whose management server type is the Azure type. executeStep fills a RunCommandTask
 * with labels, the workflow service, the target's remote id, the command and the system
 * credential. It then builds an Azure client from the management server's stored credentials,
 * picks PowerShell or shell by the target's OS family and submits the task; the command itself
 * runs in the task's execute.
 */
package com.valvono.plugin.azureruncommand.workflow;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.plugin.azureruncommand.AzureClientWrapper;
import com.valvono.plugin.azureruncommand.Constants;
import com.valvono.plugin.azureruncommand.task.RunCommandTask;
import com.valvono.workflow.plugin.StepPluginExecutor;
import com.valvono.workflow.plugin.model.Credential;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;
import com.microsoft.azure.AzureEnvironment;
import com.microsoft.azure.credentials.ApplicationTokenCredentials;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunCommandExecutor extends StepPluginExecutor implements Constants {

    private final static Logger log = LoggerFactory.getLogger("wfplugins.azureruncommand.workflow");

    @Override
    public void executeStep(long stepId, WorkflowStepConfig data, ManagedObjectReferenceWithProperties workflow,
                            ManagedObjectReferenceWithProperties target, ManagedObjectReferenceWithProperties request) throws ValvonoException {

        RunCommandTask task = new RunCommandTask();
        task.setLabels(labels);
        task.setWorkflowService(workflows);
        // The remoteId property is what the client later passes to getById as the virtual machine
        // id.
        task.setRemoteId((String) target.getProperty("remoteId"));
        task.setCommand(data.get(KEY_COMMAND));
        // The system credential fills the username and password placeholders in the command when
        // the task executes.
        Credential creds = credentials.getSystemCredential();
        task.setENVCred(creds.getUsername(), creds.getPassword());

        // The client is created here, before submission, so an IOException while authenticating
        // fails the step now instead of inside the task.
        try {
            task.setAzureClient(new AzureClientWrapper(getCredentials(target)));
        } catch (IOException e) {
            // IOException from client creation is rethrown as ValvonoException so the step fails
            // with a message.
            throw new ValvonoException(e, "Could not create Azure client");
        }

        // all Windows Machines have WINDOWS set as their OSFamily
        String osFamily = (String) objectModel.getObject(target, new String[]{PROP_OS_FAMILY}).getProperty(PROP_OS_FAMILY);
        log.debug("Guest OS detected: {}", osFamily);
        // Only the exact value WINDOWS selects PowerShell; any other value, including a missing
        // one, selects the shell script command id.
        if (OS_FAMILY_WINDOWS.equals(osFamily)) {
            task.setWindows();
        } else {
            task.setLinux();
        }
        tasks.submitTask(task);
    }

    private Pair<ApplicationTokenCredentials, Optional<String>> getCredentials(ManagedObjectReferenceWithProperties target) throws ValvonoException {

        // The management server reference is read from the target and used to look up the
        // credentials stored on that server.
        ManagedObjectReference managedSystem = (ManagedObjectReference) objectModel.getObject(target, new String[]{PROP_MANAGEMENT_SERVER}).getProperty("managementServer");
        Map<String, Object> credMap = credentials.getServerCredentials(managedSystem, new String[]{
                "authInfo.app_id",
                "authInfo.tenant_id",
                "authInfo.password",
                "authInfo.username",
        });

        // app_id, tenant_id and password become the client id, tenant and secret. The username
        // entry, when present, is passed on as the subscription id; when it is absent, the client
        // uses the default subscription.
        return new ImmutablePair(new ApplicationTokenCredentials((String) credMap.get("authInfo.app_id"),
                (String) credMap.get("authInfo.tenant_id"),
                (String) credMap.get("authInfo.password"),
                AzureEnvironment.AZURE),
                Optional.ofNullable((String) credMap.get("authInfo.username")));
    }

    @Override
    public boolean isValidTarget(ManagedObjectReference target, WorkflowStepConfig data) {
        // equals is called on the constant, so a target with no type property gives false instead
        // of throwing.
        return MANAGEMENT_TYPE_AZURE.equals(
                objectModel.getObject(target, new String[]{PROP_MANAGEMENT_SERVER_TYPE})
                        .getProperty(PROP_MANAGEMENT_SERVER_TYPE));
    }
}
