/*
 * Turns a workflow step into a delete-cluster task. The cluster name and API server are read from
 * the step data and their workflow variables resolved, then a DeletePksClusterTask carrying the
 * system credential is queued through the inherited task service.
 */
package com.valvono.plugin.pks.deletepkscluster;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.plugin.pks.PksUtils;
import com.valvono.workflow.plugin.StepPluginExecutor;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delete PKS Cluster Step Executor
 */
public class DeletePksClusterStepExecutor extends StepPluginExecutor {

    private final static Logger log = LoggerFactory.getLogger("pks.deletek8scluster");
    private final static String PKS_API_SERVER = "pks_api_server";
    private final static String CLUSTER_NAME = "cluster_name";
    private final static String PKS_DELETE_SUCCESS = "pksDeleteSuccess";

    @Override
    public void executeStep(long stepId, WorkflowStepConfig data, ManagedObjectReferenceWithProperties workflow, ManagedObjectReferenceWithProperties target, ManagedObjectReferenceWithProperties request) throws ValvonoException {
        String successString = labels.getLabel(PKS_DELETE_SUCCESS);

        // variable substitution supported
        String clusterName = variables.substitute(data.getDataAsString(CLUSTER_NAME));
        String pksApiServer = variables.substitute(data.getDataAsString(PKS_API_SERVER));
        // Logged after substitution, so the log shows the resolved cluster name.
        log.info("Executing Delete PKS Cluster {}", clusterName);

        DeletePksClusterTask task = new DeletePksClusterTask(successString, clusterName, pksApiServer, credentials.getSystemCredential());
        // The task needs its labels and PksUtils before it is submitted, since it uses them for
        // its name and for the API call.
        task.setLabels(labels);
        task.setPksUtils(new PksUtils());
        tasks.submitTask(task);
    }

    @Override
    public boolean isValidTarget(ManagedObjectReference target, WorkflowStepConfig step) {
        return true;
    }
}
