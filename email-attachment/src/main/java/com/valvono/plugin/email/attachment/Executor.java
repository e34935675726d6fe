package com.valvono.plugin.email.attachment;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.workflow.plugin.StepPluginExecutor;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>The main part of this plugin.</p>
 * <p>The Executor should define all behaviors associated with the plugin, the main <code>executeStep()</code> method of this class
 * is where behaviors are coded in.  Configuration data for the step is contained in the variable <code>data</code>, and data parameters of the plugin will be retrieved and possibly substituted from here.</p>
 *
 */
public class Executor extends StepPluginExecutor implements Constants {
	private static final Logger log = LoggerFactory.getLogger("wfplugins.email.attachment");

	/**
	 * This is where the behavior of the plugin begins.  The main logic of the execution goes here.
	 *
	 * @param stepId           the ID of the workflow step
	 * @param data             WorkflowStepConfig object. Important fields/methods are :
	 *                         {@link WorkflowStepConfig#getDataAsString(String)}
	 * @param workflowInstance a {@link ManagedObjectReferenceWithProperties} that contains all properties of the workflow instance
	 * @param target           a {@link ManagedObjectReferenceWithProperties} that contains all properties of the target
	 * @param request          a {@link ManagedObjectReferenceWithProperties} that contains all properties of the request
	 * @throws ValvonoException if something goes wrong while executing this step
	 */
	public void executeStep(long stepId, WorkflowStepConfig data, ManagedObjectReferenceWithProperties workflowInstance, ManagedObjectReferenceWithProperties target, ManagedObjectReferenceWithProperties request) throws ValvonoException {
		log.info("Executing Send Email with Attachment");
		String to = variables.substitute(data.getDataAsString(KEY_TO));
		String cc = variables.substitute(data.getDataAsString(KEY_CC));
		String subject = variables.substitute(data.getDataAsString(KEY_SUBJECT));
		String body = variables.substitute(data.getDataAsString(KEY_BODY));
		String attachment = variables.substitute(data.getDataAsString(KEY_ATTACHMENT));
		String attachmentType = variables.substitute(data.getDataAsString(KEY_ATTACHMENT_TYPE));

		EmailTask task = new EmailTask(to, cc, subject, body, attachment, attachmentType);
		task.setEmails(emails);
		task.setLabels(labels);
		tasks.submitTask(task);
	}

	@Override
	public boolean isValidTarget(ManagedObjectReference target, WorkflowStepConfig data) {
		return true;
	}
}
