/*
 * Prepares a remove step the same way the deploy step does, but without choosing an action. It
 * reads the cluster auth blob, the removal success label, the manifest and the namespace, and
 * builds a Kubernetes client. It then submits a K8sRemoveTask, whose action is always REMOVE.
 */
package com.valvono.plugin.k8s.resources.remove;

import com.valvono.events.model.ValvonoException;
import com.valvono.plugin.k8s.K8sClientFactory;
import com.valvono.plugin.k8s.resources.K8sResourceStepExecutor;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;

import io.fabric8.kubernetes.client.KubernetesClient;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workflow Step Plugin intended to remove a Kubernetes workload
 */
public class K8sRemoveStepExecutor extends K8sResourceStepExecutor {
    private static final Logger log = LoggerFactory.getLogger("wfplugins.k8s.resource.remove");

    @Override
    public void executeStep(long stepId, WorkflowStepConfig data, ManagedObjectReferenceWithProperties workflow, ManagedObjectReferenceWithProperties target, ManagedObjectReferenceWithProperties request) throws ValvonoException {
        log.info("Executing k8s remove with cluster {}", target.getName());

        // The credentials lookup and String cast match the deploy executor, so the same stored
        // blob serves both steps.
        Map<String, Object> config = this.credentials.getServerCredentials(target, new String[]{"authInfo.authBlob"});
        String blob = (String) config.get("authInfo.authBlob");
        // The label key differs from the deploy step's, so each step reports its own success text.
        String successString = this.labels.getLabel("k8sRemoveSuccess");
        // The manifest is passed on as raw text; it is not parsed or checked at this point.
        String yaml = data.getDataAsString("manifest");
        String namespace = data.getDataAsString("namespace");

        KubernetesClient kubeClient = K8sClientFactory.buildClient(blob);

        // No action argument is given here, because the remove task fixes its own action.
        K8sRemoveTask task = new K8sRemoveTask(this.labels, target, kubeClient, successString, yaml, namespace);
        this.tasks.submitTask(task);
    }
}
