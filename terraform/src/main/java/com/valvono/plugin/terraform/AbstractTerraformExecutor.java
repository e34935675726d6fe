/*
 * Workflow step executor that gets a terraform task from the subclass, wires in the shared
 * workflow, action and label services, and initialises the task from the step data. It then
 * resolves the plan id and submits the task to the task queue.
 */
package com.valvono.plugin.terraform;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.workflow.plugin.StepPluginExecutor;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic executor execute's terraform commands
 */
public abstract class AbstractTerraformExecutor<T extends AbstractTerraformTask> extends StepPluginExecutor implements Constants {
    private static final Logger log = LoggerFactory.getLogger(LOGGER_NAME);

    @Override
    public void executeStep(long stepId, WorkflowStepConfig data, ManagedObjectReferenceWithProperties workflow, ManagedObjectReferenceWithProperties target, ManagedObjectReferenceWithProperties request) throws ValvonoException {
        // A fresh task comes from the subclass for each executed step.
        T task = getTask();

        log.info("Executing {} for {}", task.getTaskName(), request);

        // The services are set before submission because the task's execute path uses them to
        // record comments, resolve labels and run remote commands.
        task.setWorkflows(workflows);
        task.setActions(actions);
        task.setLabels(labels);
        task.init(target, workflow, request, data);
        // This runs after init, so the plan id read from step data (default #{request.id}) passes
        // through variable substitution before the task builds its working directory from it.
        task.planId = variables.substitute(task.planId);

        tasks.submitTask(task);
    }

    /**
     * Providers the implementation for the corresponding task processing
     *
     * @return
     */
    protected abstract T getTask();

    @Override
    public boolean isValidTarget(ManagedObjectReference target, WorkflowStepConfig data) {
        // Accepts every target, with no checks.
        return true;
    }
}
