/*
 * Runs the email step by reading each configured field, resolving workflow variables in it, and
 * building an email task from the results. The task is handed the inherited emails field and
 * submitted through the inherited tasks service, so no mail is sent directly here.
 */
package com.valvono.plugin.emailattachment;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.workflow.plugin.StepPluginExecutor;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Executor extends StepPluginExecutor implements Constants {
    private static final Logger log = LoggerFactory.getLogger("wfplugins.email.attachment");

    @Override
    public void executeStep(long stepId, WorkflowStepConfig data, ManagedObjectReferenceWithProperties workflow, ManagedObjectReferenceWithProperties target, ManagedObjectReferenceWithProperties request) throws ValvonoException {
        log.info("Executing Send Email with Attachment");
        // Substitution happens here at run time, which is why the validator skips address checks
        // for variable expressions.
        String to = variables.substitute(data.getDataAsString(KEY_TO));
        String cc = variables.substitute(data.getDataAsString(KEY_CC));
        String subject = variables.substitute(data.getDataAsString(KEY_SUBJECT));
        String body = variables.substitute(data.getDataAsString(KEY_BODY));
        String attachment = variables.substitute(data.getDataAsString(KEY_ATTACHMENT));
        String attachmentType = variables.substitute(data.getDataAsString(KEY_ATTACHMENT_TYPE));
        EmailTask task = new EmailTask(to, cc, subject, body, attachment, attachmentType);
        task.setEmails(emails);
        tasks.submitTask(task);
    }

    @Override
    public boolean isValidTarget(ManagedObjectReference target, WorkflowStepConfig data) {
        // Always true, so the step accepts any target whatever its configuration.
        return true;
    }
}
