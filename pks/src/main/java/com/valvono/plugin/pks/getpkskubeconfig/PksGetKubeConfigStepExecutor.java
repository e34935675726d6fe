/*
 * Reads the cluster name and API server address from the step's configuration and runs each
 * through variable substitution. It then packages them with the system credential into a kube
 * config task and hands that task to the task queue. The step itself returns nothing; the outcome
 * is produced later by the task's execute method.
 */
package com.valvono.plugin.pks.getpkskubeconfig;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.plugin.pks.PksUtils;
import com.valvono.workflow.plugin.StepPluginExecutor;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PksGetKubeConfigStepExecutor extends StepPluginExecutor {
	private static final Logger log = LoggerFactory.getLogger("pks.getkubeconfig");

	private static final String PKS_API_SERVER = "pks_api_server";
	private static final String CLUSTER_NAME = "cluster_name";
	private static final String PKS_GET_KUBECONFIG_SUCCESS = "pksGetKubeconfigSuccess";

	@Override
	public void executeStep(long stepId, WorkflowStepConfig data, ManagedObjectReferenceWithProperties workflow, ManagedObjectReferenceWithProperties target, ManagedObjectReferenceWithProperties request) throws ValvonoException {
		String successString = labels.getLabel(PKS_GET_KUBECONFIG_SUCCESS);
		String clusterName = variables.substitute(data.getDataAsString(CLUSTER_NAME));
		String pksApiServer = variables.substitute(data.getDataAsString(PKS_API_SERVER));
		log.info("Executing Pks Get Kube Config for cluster {}", clusterName);
		// The system credential is used whatever the request or target is.
		PksGetKubeConfigTask task = new PksGetKubeConfigTask(successString, clusterName, pksApiServer, credentials.getSystemCredential());
		// Labels and utilities must be set before submission, because the task reads both when it
		// names itself and when it runs.
		task.setLabels(labels);
		task.setPksUtils(new PksUtils());
		tasks.submitTask(task);
	}

	@Override
	public boolean isValidTarget(ManagedObjectReference managedObjectReference, WorkflowStepConfig workflowStepConfig) {
		// Any target is accepted.
		return true;
	}
}
