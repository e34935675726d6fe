package com.valvono.plugin.jenkins;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.workflow.plugin.StepPluginExecutor;
import com.valvono.workflow.plugin.model.Credential;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;
import com.valvono.workflow.plugin.services.Tasks;
import com.valvono.workflow.plugin.services.Variables;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Executor extends StepPluginExecutor implements Constants {
    private static final Logger log = LoggerFactory.getLogger("wfplugins.jenkins.triggerjob");

    // credentials set directly, used when testing
    private String testCredentialUsername;
    private String testCredentialPassword;

    /**
     * Entry point. Expect to take the way the step information is placed in the UI and place that into a JenkinsTask
     * with all the relevant information and submit to the task engine to be performed.
     *
     * Note: Exceptions should not be trapped here but thrown so the system can pick them up and handle the step fallout.
     *
     * @param stepId   the id of the step that is being executed
     * @param data     the mapping of data to the step
     * @param workflow the information regarding the currently executing workflow
     * @param target   the target this step is working against
     * @param request  the request to which this step belongs (if there is one)
     * @throws ValvonoException
     */
    @Override
    public void executeStep(long stepId, WorkflowStepConfig data, ManagedObjectReferenceWithProperties workflow,
                            ManagedObjectReferenceWithProperties target, ManagedObjectReferenceWithProperties request
    ) throws ValvonoException {
        log.info("{} - Executing Jenkins Step", workflow);
        JenkinsTask task = new JenkinsTask();
        task.setLabels(labels); // set internationalization labels

        // get credentials
        setCredentials(task);
        task.setJenkinsHost(variables.substitute(data.getDataAsString(KEY_SERVER))); // get the jenkins host
        task.setJobName(variables.substitute(data.getDataAsString(KEY_JOB)));  // get the job name
        task.setPayload(variables.substitute(data.getDataAsString(KEY_PARAMS))); // get the job parameters list
        task.setJobFolder(variables.substitute(data.getDataAsString(KEY_FOLDER))); // get the job folder

        task.setWait(data.getDataAsBoolean(KEY_WAIT, false));

        //Boolean to allow trusting of self-signed SSL
        task.setTrustSSL(data.getDataAsBoolean(KEY_TRUST, false));
        task.setWorkflowService(workflows); // set workflow service (for commenting back on the request)

        // submit the task to run
        tasks.submitTask(task); // submit the task
    }

    /**
     * Sets the task credentials
     * @param task task to which to set the credentials.
     */
    private void setCredentials(JenkinsTask task) {
        if (testCredentialUsername != null) {
            task.setUsername(testCredentialUsername);
            task.setPassword(testCredentialPassword);
        } else {
            // get the system credential
            Credential creds = credentials.getSystemCredential();
            task.setUsername(creds.getUsername());
            task.setPassword(creds.getPassword());
        }
    }

    /**
     * Validate that the target is valid in some way. For instance, the step may only run against a VM target or
     * Cloud Group target. For this step, anything goes.
     *
     * @param target the target being checked.
     * @param data   the step's mapping data
     * @return true if the target is valid, false otherwise.
     */
    @Override
    public boolean isValidTarget(ManagedObjectReference target, WorkflowStepConfig data) {
        // any kind of target is okay
        return true;
    }

    public void setTasks(Tasks tasks) {
        this.tasks = tasks;
    }

    public void setVariables(Variables variables) {
        this.variables = variables;
    }

    public void setCredentials(String username, String password) {
        testCredentialUsername = username;
        testCredentialPassword = password;
    }
}
