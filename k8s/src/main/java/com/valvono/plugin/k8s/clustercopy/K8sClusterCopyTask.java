/*
 * Runs a cluster copy as one workflow step. execute builds fabric8 clients for the source and the
 * destination from their config strings, hands both to K8sClusterCopy, and closes them in a
 * finally block before reporting. A KubernetesClientException becomes a failed result that carries
 * its message, while any other exception propagates out of execute. The two cluster references are
 * also reported as the step's lockable resources and its related objects.
 */
package com.valvono.plugin.k8s.clustercopy;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.plugin.k8s.K8sClientFactory;
import com.valvono.workflow.plugin.StepPluginTask;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;
import com.valvono.workflow.plugin.services.Labels;
import com.fasterxml.jackson.databind.JsonMappingException;

import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientException;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class K8sClusterCopyTask implements StepPluginTask {

    private static final Logger log = LoggerFactory.getLogger("k8s.clustercopy");

    private final ManagedObjectReferenceWithProperties srcCluster;
    /**
     * Config strings passed to K8sClientFactory.buildClient, one for each cluster.
     */
    private final String srcConfig;
    private final ManagedObjectReference dstCluster;
    private final String dstConfig;
    /**
     * Written to the info log only after copyCluster returns without an exception.
     */
    private final String successString;
    private final WorkflowStepConfig data;
    private final Labels labels;

    public K8sClusterCopyTask(ManagedObjectReferenceWithProperties srcCluster, String srcConfig, ManagedObjectReference dstCluster, String dstConfig, String successString, WorkflowStepConfig data, Labels labels) {
        this.srcCluster = srcCluster;
        this.srcConfig = srcConfig;
        this.dstCluster = dstCluster;
        this.dstConfig = dstConfig;
        this.data = data;
        this.successString = successString;
        this.labels = labels;
    }

    @Override
    public String getTaskName() {
        return ("Kubernetes Cluster Copy Task");
    }

    @Override
    public WorkflowTaskResult execute() throws ValvonoException {
        log.info("Start Kubernetes Cluster Copy Task");
        String logMessage = "";

        boolean success = false;

        // Both clients are built before the try, so failures here are not turned into a failed
        // result.
        KubernetesClient srcClient = K8sClientFactory.buildClient(srcConfig);
        KubernetesClient dstClient = K8sClientFactory.buildClient(dstConfig);

        try {

            K8sClusterCopy clusterCopy = new K8sClusterCopy(labels);
            clusterCopy.copyCluster(srcClient, dstClient);

            log.info(successString);
            // success becomes true only when every namespace and kind has been processed without
            // an exception.
            success = true;

        } catch (KubernetesClientException e) {
            // For JSON mapping failures the cause's message is used, because it names the field
            // that failed to map.
            if (e.getCause() instanceof JsonMappingException) {
                logMessage = e.getCause().getMessage();
            } else {
                logMessage = e.getMessage();
            }
        } finally {
            srcClient.close();
            dstClient.close();
        }

        // On success logMessage keeps its initial empty value, so nothing is logged at error
        // level.
        if (logMessage != "") {
            log.error(logMessage);
        }

        // Only the success flag and the error message are filled in. The other fields are empty
        // strings.
        return new WorkflowTaskResult("", "", success, logMessage, "");
    }

    @Override
    public Map<ManagedObjectReference, Boolean> getLockableResources() {
        // A new map is built on each call, with both cluster references mapped to true.
        Map<ManagedObjectReference, Boolean> lockables = new HashMap<>();
        lockables.put(srcCluster, true);
        lockables.put(dstCluster, true);
        return lockables;
    }

    @Override
    public Collection<? extends ManagedObjectReference> getRelatedObjects() {
        // The source cluster comes first, then the destination.
        return Arrays.asList(srcCluster, dstCluster);
    }
}
