/*
 * Queues a task that fetches the cluster-user kube config for an AKS cluster tied to a deployment
 * record. executeStep gathers the target's Azure credentials, the success label and the cluster
 * name, then submits an AksGetKubeConfigTask, which makes the REST calls and produces the step
 * result.
 */
package com.valvono.plugin.azure.getakskubeconfig;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.events.model.ManagedObjectType;
import com.valvono.workflow.plugin.StepPluginExecutor;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Step Executor for 'Get AKS KubeConfig for deployment' plugin.
 */
public class AksGetKubeConfigStepExecutor extends StepPluginExecutor {

    private static final Logger log = LoggerFactory.getLogger("wfplugins.aks.getkubeconfig");

    @Override
    public void executeStep(long stepId, WorkflowStepConfig data, ManagedObjectReferenceWithProperties workflow, ManagedObjectReferenceWithProperties target, ManagedObjectReferenceWithProperties request) throws ValvonoException {

        log.info("Executing AKS Get Kube Config with AZURE managed server {}", target.getName());

        // The task uses app_id and password to log in, and username as the subscription ID in the
        // kube config URL.
        Map<String, Object> config = this.credentials.getServerCredentials(target, new String[]{"authInfo.password", "authInfo.app_id", "authInfo.username", "authInfo.tenant_id"});

        String successString = this.labels.getLabel("aksGetKubeconfigSuccess");
        // Workflow variables in the configured cluster name are resolved before it goes into the
        // request path.
        String clusterName = this.variables.substitute(data.getDataAsString("KEY_CLUSTER_NAME"));

        //Invoke REST API to retrieve kube config file
        AksGetKubeConfigTask task = new AksGetKubeConfigTask(target, config, successString, clusterName);

        tasks.submitTask(task);
    }

    @Override
    public boolean isValidTarget(final ManagedObjectReference target, final WorkflowStepConfig step) {
        // Only deployment records qualify, because the task reads the target's remoteId to find
        // the resource group.
        return (target.getType() == ManagedObjectType.DEPLOYMENT_RECORD);
    }




}
