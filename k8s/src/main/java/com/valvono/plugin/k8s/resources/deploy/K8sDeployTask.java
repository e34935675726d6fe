/*
 * Runs one deploy through the shared resource-action flow of AbstractK8sResourceActionTask. Its
 * only addition is the action chosen by the step executor, held for the life of the task and
 * returned by getResourceAction. Execution logs a start line and then delegates to the superclass.
 */
package com.valvono.plugin.k8s.resources.deploy;

import com.valvono.events.model.ValvonoException;
import com.valvono.plugin.k8s.resources.AbstractK8sResourceActionTask;
import com.valvono.plugin.k8s.resources.K8sResourceAction;
import com.valvono.workflow.plugin.StepPluginTask;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.services.Labels;

import io.fabric8.kubernetes.client.KubernetesClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class K8sDeployTask extends AbstractK8sResourceActionTask {
    private static final Logger log = LoggerFactory.getLogger("wfplugins.k8s.resource.deploy");

    private static final String TASK_NAME = "Kubernetes Deployment Task";
    /**
     * Set once in the constructor and never changed; the constructor does not check it for null.
     */
    private final K8sResourceAction resourceAction;

    public K8sDeployTask(Labels labels, ManagedObjectReferenceWithProperties cluster, KubernetesClient kubeClient, String successString, String yaml, String namespace, K8sResourceAction resourceAction) {
        super(labels, cluster, kubeClient, successString, yaml, namespace);
        // The executor passes CREATE_OR_UPDATE unless the step config named another valid action.
        this.resourceAction = resourceAction;
    }

    @Override
    public String getTaskName() {
        return TASK_NAME;
    }

    @Override
    public StepPluginTask.WorkflowTaskResult execute() throws ValvonoException {
        log.info("Start Kubernetes Deploy Task");

        // The superclass result is returned unchanged, so success or failure reporting comes
        // entirely from the shared flow.
        return super.execute();
    }

    @Override
    protected K8sResourceAction getResourceAction() {
        // Returns the action fixed at construction, not a constant as in the remove task.
        return this.resourceAction;
    }
}
