/*
 * Builds a list-clusters task from the step configuration: the optional cluster name and the API
 * server address are read, run through variable substitution, and combined with the system
 * credential and the success label. The task is given labels and a new PksUtils, then handed to
 * the task queue. The listing itself happens in the task's execute method.
 */
package com.valvono.plugin.pks.listpksclusters;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.plugin.pks.PksUtils;
import com.valvono.workflow.plugin.StepPluginExecutor;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PksListClustersStepExecutor extends StepPluginExecutor {

    private static final String PKS_API_SERVER = "pks_api_server";
	private static final String CLUSTER_NAME = "cluster_name";
	private static final String PKS_LIST_SUCCESS = "pksListSuccess";

	private static final Logger log = LoggerFactory.getLogger("pks.listk8scluster");

	@Override
	public void executeStep(long stepId, WorkflowStepConfig data, ManagedObjectReferenceWithProperties workflow, ManagedObjectReferenceWithProperties target, ManagedObjectReferenceWithProperties request) throws ValvonoException {

        log.info("Executing List PKS Clusters");
		String successString  = labels.getLabel(PKS_LIST_SUCCESS);
		// A blank cluster name is passed on as it is; the task logs that case as listing all
		// clusters.
		String clusterName = variables.substitute(data.getDataAsString(CLUSTER_NAME));
		String pksApiServer = variables.substitute(data.getDataAsString(PKS_API_SERVER));

		PksListClustersTask task = new PksListClustersTask(successString, clusterName, pksApiServer, credentials.getSystemCredential());

		task.setLabels(labels);
		task.setPksUtils(new PksUtils());
		tasks.submitTask(task);
	}


	@Override
	public boolean isValidTarget(ManagedObjectReference managedObjectReference, WorkflowStepConfig workflowStepConfig) {
		// Every target is accepted.
		return true;
	}
}
