/*
 * Runs a workflow step that logs the workflow's id and records a localized pause comment through
 * the workflows and labels members inherited from StepPluginExecutor; any target is accepted.
 */
package com.valvono.plugin.pause;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.workflow.plugin.StepPluginExecutor;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Executor extends StepPluginExecutor {
	private static final Logger log = LoggerFactory.getLogger(Constants.LOGGER_NAME);
	
	public Executor() {
	}
	
	@Override
	public void executeStep(long stepId,
			WorkflowStepConfig data,
			ManagedObjectReferenceWithProperties workflow,
			ManagedObjectReferenceWithProperties target,
			ManagedObjectReferenceWithProperties request)
					throws ValvonoException {
		log.info("Pausing workflow {}", workflow.getId());
		// The MSG_PAUSE label is resolved with the workflow id as its only argument.
		workflows.recordComment(labels.getLabel(Constants.MSG_PAUSE, new Object[]{workflow.getId()}), false);
	}
	
	@Override
	public boolean isValidTarget(ManagedObjectReference target, WorkflowStepConfig data) {
		// Neither target nor config is checked, so the step applies to every target.
		return true;
	}
}
