/*
 * Runs one removal through the shared AbstractK8sResourceActionTask flow. It adds no state of its
 * own: getResourceAction always returns REMOVE, whatever the step config holds. Execution logs a
 * start line and then delegates to the superclass.
 */
package com.valvono.plugin.k8s.resources.remove;

import com.valvono.events.model.ValvonoException;
import com.valvono.plugin.k8s.resources.AbstractK8sResourceActionTask;
import com.valvono.plugin.k8s.resources.K8sResourceAction;
import com.valvono.workflow.plugin.StepPluginTask;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.services.Labels;

import io.fabric8.kubernetes.client.KubernetesClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workflow task implementation to delete a Kubernetes workload
 */
public class K8sRemoveTask extends AbstractK8sResourceActionTask {
    private static final Logger log = LoggerFactory.getLogger("wfplugins.k8s.resource.remove");

    private static final String TASK_NAME = "Kubernetes Remove Task";

    public K8sRemoveTask(Labels labels, ManagedObjectReferenceWithProperties cluster, KubernetesClient kubeClient, String successString, String yaml, String namespace) {
        // Every value is passed through to the superclass; none is kept in this class.
        super(labels, cluster, kubeClient, successString, yaml, namespace);
    }

    @Override
    public String getTaskName() {
        return TASK_NAME;
    }

    @Override
    public StepPluginTask.WorkflowTaskResult execute() throws ValvonoException {
        log.info("Start Kubernetes Remove Task");

        // The superclass result is returned as is, with no extra handling for removals.
        return super.execute();
    }

    @Override
    protected K8sResourceAction getResourceAction() {
        // Hard-coded, so any value meant for the deploy step's action choice has no effect on
        // removal.
        return K8sResourceAction.REMOVE;
    }
}
