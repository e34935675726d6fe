/*
 * Turns a configured state step into a SaltStackTask and queues it; unlike the module executor it
 * marks the task as a state call and passes the pillar string along unparsed.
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

public class SaltStackStateExecutor extends StepPluginExecutor implements Constants {

    private static final Logger log = LoggerFactory.getLogger("wfplugins.saltstack.workflow");

    /**
     * Implementation of StepPluginExecutor.executeStep.
     * SaltStackTask is set up for a state call and added to the platform task queue.
     */
    @Override
    public void executeStep(long step, final WorkflowStepConfig stepConfig, ManagedObjectReferenceWithProperties wfmo,
                            ManagedObjectReferenceWithProperties target, ManagedObjectReferenceWithProperties execution)
            throws ValvonoException {

        log.info("{} - Executing SaltStack State Step", wfmo);
        SaltStackTask stateTask = new SaltStackTask();
        stateTask.setServices(wfmo, workflows, events, labels);
        // URI.create throws IllegalArgumentException for a malformed url, so such a step fails
        // before a task is queued.
        stateTask.setSaltURL(URI.create(stepConfig.getDataAsString(KEY_URL)));
        stateTask.setSaltCallName(stepConfig.getDataAsString(KEY_CALL_NAME));
        // This flag makes SaltStackTask.execute choose executeState instead of executeModule.
        stateTask.setIsStateCall(true);
        stateTask.setSaltTarget(stepConfig.getDataAsString(KEY_TARGET));
        stateTask.setCredentials(this.credentials.getSystemCredential());
        stateTask.setAuthModule(stepConfig.getDataAsString(KEY_AUTHMETHOD));
        // The raw pillar text is parsed only when the task runs, and isTest is never set here, so
        // the state is applied with test=false.
        stateTask.setPillar(stepConfig.getDataAsString(KEY_PILLAR));

        tasks.submitTask(stateTask);
    }

    @Override
    public boolean isValidTarget(final ManagedObjectReference target, final WorkflowStepConfig data) {
        // Every target is accepted.
        return true;
    }
}
