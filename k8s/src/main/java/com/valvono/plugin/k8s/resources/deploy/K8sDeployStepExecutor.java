/*
 * Collects what a deploy step needs and queues the work for later. It fetches the target cluster's
 * stored auth blob, the success label, and the step's manifest, namespace and chosen action. It
 * builds a Kubernetes client from the blob, then passes everything to a K8sDeployTask that is
 * submitted to the task service. No Kubernetes call is made in this method itself.
 */
package com.valvono.plugin.k8s.resources.deploy;

import com.valvono.events.model.ValvonoException;
import com.valvono.plugin.k8s.K8sClientFactory;
import com.valvono.plugin.k8s.resources.K8sResourceAction;
import com.valvono.plugin.k8s.resources.K8sResourceStepExecutor;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;

import io.fabric8.kubernetes.client.KubernetesClient;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workflow Step Plugin intended to deploy a Kubernetes resource from given manifest at a cluster
 */
public class K8sDeployStepExecutor extends K8sResourceStepExecutor {
    private static final Logger log = LoggerFactory.getLogger("wfplugins.k8s.resource.deploy");

    @Override
    public void executeStep(long stepId, WorkflowStepConfig data, ManagedObjectReferenceWithProperties workflow, ManagedObjectReferenceWithProperties target, ManagedObjectReferenceWithProperties request) throws ValvonoException {
        log.info("Executing k8s deployment with cluster {}", target.getName());

        // Only the "authInfo.authBlob" key is requested, and its value is cast to String, so a
        // non-string value fails here with a ClassCastException.
        Map<String, Object> config = this.credentials.getServerCredentials(target, new String[]{"authInfo.authBlob"});
        String blob = (String) config.get("authInfo.authBlob");
        String successString = this.labels.getLabel("k8sDeploySuccess");
        String yaml = data.getDataAsString("manifest");
        String namespace = data.getDataAsString("namespace");
        // CREATE_OR_UPDATE stays in effect unless the step config names another constant exactly.
        K8sResourceAction resourceAction = K8sResourceAction.CREATE_OR_UPDATE;
        String deployType = data.getDataAsString("create_update");

        if (!StringUtils.isEmpty(deployType)) {
            try {
                // valueOf is case-sensitive and needs the exact constant name, so
                // "create_or_update" falls back to the default.
                resourceAction = K8sResourceAction.valueOf(deployType);
            } catch (IllegalArgumentException e) {
                // A bad value is only logged; the step still runs with the default action instead
                // of failing.
                log.error("Invalid deploy type selected: {}. Defaulting to: {}", deployType, resourceAction);
            }
        } else {
            log.error("Empty deploy type provided. Defaulting to: {}", resourceAction);
        }

        // The client is built here, before submission, so the queued task receives a ready client
        // rather than raw credentials.
        KubernetesClient kubeClient = K8sClientFactory.buildClient(blob);

        K8sDeployTask task = new K8sDeployTask(this.labels, target, kubeClient, successString, yaml, namespace, resourceAction);
        this.tasks.submitTask(task);
    }
}
