/*
 * Turns one workflow step's configuration into a WinRMTask and hands it to the task queue instead
 * of running it inline. Each config key is copied into a setter. The step's system credential
 * becomes the vault login. The shared workflows service is passed on so the task can record
 * errors.
 */
package com.valvono.plugin.cyberark.winrm;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.workflow.plugin.StepPluginExecutor;
import com.valvono.workflow.plugin.model.Credential;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinRMExecutor extends StepPluginExecutor {
	private static final Logger log = LoggerFactory.getLogger("wfplugins.cyberark.workflow");

	@Override
	public void executeStep(long stepId, WorkflowStepConfig data, ManagedObjectReferenceWithProperties workflow,
			ManagedObjectReferenceWithProperties target, ManagedObjectReferenceWithProperties request)
			throws ValvonoException {
		log.info("Executing Step");
		log.info("authtype" + data.getDataAsString("authtype"));

		WinRMTask task = new WinRMTask();
		task.setServer(data.getDataAsString("server"));
		// Upper-cased and resolved with AuthType.valueOf, so an absent or unknown authtype throws
		// here and no task is submitted.
		task.setAuthtypeString(data.getDataAsString("authtype"));
		// Used to log in to CyberArk, not to the remote host.
		Credential cybercred = credentials.getSystemCredential();
		task.setPassword(cybercred.getPassword());
		task.setUsername(cybercred.getUsername());
		task.setCommand(data.getDataAsString("commandline"));
		task.setTargetname(data.getDataAsString("targetname"));
		task.setTarget(data.getDataAsString("target"));
		task.setSslignore(data.getDataAsBoolean("sslignore"));
		task.setSafeName(data.getDataAsString("safename"));
		task.setWorkflows(workflows);
		// 5985 is the fallback when no port is configured.
		task.setPort(data.getDataAsInt("port", 5985));
		task.setQreason(data.getDataAsBoolean("qreason"));		
		task.setWinrmssl(data.getDataAsBoolean("winrmssl"));		
		task.setWrmauthtype(data.getDataAsString("wrmauthtype"));

		tasks.submitTask(task);
	}

	@Override
	public boolean isValidTarget(ManagedObjectReference target, WorkflowStepConfig data) {
		// Every target is accepted.
		return true;
	}

}
