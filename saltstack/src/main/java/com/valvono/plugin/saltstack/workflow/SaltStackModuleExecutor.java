/*
 * Turns a configured module step into a SaltStackTask and queues it on the platform task queue;
 * the salt login and module run happen later, when the platform executes that task.
 */
package com.valvono.plugin.saltstack.workflow;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.workflow.plugin.StepPluginExecutor;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaltStackModuleExecutor extends StepPluginExecutor implements Constants {

    private static final Logger log = LoggerFactory.getLogger("wfplugins.saltstack.workflow");

    /**
     * Implementation of StepPluginExecutor.executeStep.
     * SaltStackTask is set up for a module call and added to the platform task queue.
     */
    @Override
    public void executeStep(long step, final WorkflowStepConfig stepConfig, ManagedObjectReferenceWithProperties wfmo,
                            ManagedObjectReferenceWithProperties target, ManagedObjectReferenceWithProperties execution)
            throws ValvonoException {

        log.info("{} - Executing SaltStack Module Step", wfmo);
        SaltStackTask task = new SaltStackTask();
        task.setServices(wfmo, workflows, events, labels);
        // URI.create throws IllegalArgumentException for a malformed url, so a bad url fails here
        // before any task is queued.
        task.setSaltURL(URI.create(stepConfig.getDataAsString(KEY_URL)));
        task.setSaltCallName(stepConfig.getDataAsString(KEY_CALL_NAME));
        // Module steps set no pillar and leave isTest at its default of false; for a module run
        // the task reads only the target and call name.
        task.setIsStateCall(false);
        task.setSaltTarget(stepConfig.getDataAsString(KEY_TARGET));
        task.setCredentials(this.credentials.getSystemCredential());
        task.setAuthModule(stepConfig.getDataAsString(KEY_AUTHMETHOD));

        tasks.submitTask(task);
    }

    @Override
    public boolean isValidTarget(final ManagedObjectReference target, final WorkflowStepConfig data) {
        // Every target is accepted.
        return true;
    }

}
