/*
 * Turns a workflow step into a create-cluster task. It reads the step's settings, resolves
 * workflow variables in each, and hands them with the system credential to a
 * PksCreatePksK8sClusterTask, which is queued through the inherited task service. The executor
 * makes no API calls itself; PksUtils makes them when the task runs.
 */
package com.valvono.plugin.pks.createpksk8scluster;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.plugin.pks.PksUtils;
import com.valvono.workflow.plugin.StepPluginExecutor;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create PKS Kubernetes Cluster Step Executor
 */
public class PksCreatePksK8sClusterStepExecutor extends StepPluginExecutor {

    /**
     * Keys into the step configuration data. Each value is read as a string and then passed
     * through variable substitution.
     */
    private final static String CREATION_TIMEOUT = "creation_timeout";
    private final static String DOMAIN_NAME = "domain_name";
    private final static String NUM_NODES = "num_nodes";
    private final static String PLAN_NAME = "plan_name";
    private final static String PKS_API_SERVER = "pks_api_server";
    private final static String CLUSTER_NAME = "cluster_name";
    /**
     * Label key for the localized success text that the task logs and returns when the cluster is
     * created.
     */
    private final static String PKS_CREATE_CLUSTER_SUCCESS = "pksCreateClusterSuccess";

    private final static Logger log = LoggerFactory.getLogger("pks.createk8scluster");

    @Override
    public void executeStep(long stepId, WorkflowStepConfig data, ManagedObjectReferenceWithProperties workflow, ManagedObjectReferenceWithProperties target, ManagedObjectReferenceWithProperties request) throws ValvonoException {
        log.info("Executing Create PKS Cluster");

        String successString = labels.getLabel(PKS_CREATE_CLUSTER_SUCCESS);

        // variable substitution supported
        String clusterName = variables.substitute(data.getDataAsString(CLUSTER_NAME));
        String pksApiServer = variables.substitute(data.getDataAsString(PKS_API_SERVER));
        String planName = variables.substitute(data.getDataAsString(PLAN_NAME));
        String numNodes = variables.substitute(data.getDataAsString(NUM_NODES));
        String domainName = variables.substitute(data.getDataAsString(DOMAIN_NAME));
        // All values stay strings here, including the node count and the timeout, and the task
        // passes them unchanged to PksClusterDetails.
        String creationTimeout = variables.substitute(data.getDataAsString(CREATION_TIMEOUT));

        PksCreatePksK8sClusterTask task = new PksCreatePksK8sClusterTask(successString, clusterName, pksApiServer,
                credentials.getSystemCredential(), planName, numNodes, domainName, creationTimeout);
        // Labels and PksUtils are set before the task is submitted, because the task reads both
        // when it names itself and when it runs.
        task.setLabels(labels);
        task.setPksUtils(new PksUtils());
        tasks.submitTask(task);
    }

    @Override
    public boolean isValidTarget(ManagedObjectReference target, WorkflowStepConfig step) {
        return true;
    }
}
