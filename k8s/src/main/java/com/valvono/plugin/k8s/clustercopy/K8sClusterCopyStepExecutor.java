/*
 * Starts a cluster copy as a workflow step. It reads the source cluster's auth blob, finds the
 * destination cluster by the display name in the step's new_cluster_name setting and reads that
 * cluster's blob too. Both blobs, the step config and the labels go to a K8sClusterCopyTask, which
 * is submitted to the task queue. executeStep returns once the task is queued, not when the copy
 * ends. Only management servers whose managementServerType is K8S are valid targets.
 */
package com.valvono.plugin.k8s.clustercopy;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.events.model.ManagedObjectType;
import com.valvono.workflow.plugin.StepPluginExecutor;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class K8sClusterCopyStepExecutor extends StepPluginExecutor {
    private static final Logger log = LoggerFactory.getLogger("k8s.clustercopy");

    @Override
    public void executeStep(long stepId, WorkflowStepConfig data, ManagedObjectReferenceWithProperties workflow, ManagedObjectReferenceWithProperties srcTarget, ManagedObjectReferenceWithProperties requestInfo) throws ValvonoException {

        log.info("Running K8 Best Practices scan on cluster {}", srcTarget.getName());

        Map<String, Object> srcConfig = credentials.getServerCredentials(srcTarget, new String[]{"authInfo.authBlob"});
        // The cast assumes the credential value is a String, and any other type throws
        // ClassCastException here.
        final String srcBlob = (String) srcConfig.get("authInfo.authBlob");

        // An unmatched name ends the step with a ValvonoException before any task is submitted.
        ManagedObjectReference dstTarget = getK8sManagedHost(data.getDataAsString("new_cluster_name"));

        Map<String, Object> dstConfig = credentials.getServerCredentials(dstTarget, new String[]{"authInfo.authBlob"});
        final String dstBlob = (String) dstConfig.get("authInfo.authBlob");

        String successString = labels.getLabel("k8sClusterCopySuccess");

        K8sClusterCopyTask task = new K8sClusterCopyTask(srcTarget, srcBlob, dstTarget, dstBlob, successString, data, labels);
        tasks.submitTask(task);
    }

    private ManagedObjectReference getK8sManagedHost(String name) throws ValvonoException {
        // Only the first 100 management servers are searched
        Collection<ManagedObjectReference> mors = objectModel.getObjects(ManagedObjectType.MANAGEMENTSERVER,100, 0, null, null);
        for (ManagedObjectReference k8sManagedHost : mors) {
            // The match is exact and case-sensitive, and the first match in returned order wins.
            if (k8sManagedHost.getDisplayName().equals(name)){
                return  k8sManagedHost;
            }
        }

        throw new ValvonoException("Could not find k8s cluster \"" + name + "\"");
    }


    @Override
    public boolean isValidTarget(ManagedObjectReference moRef, WorkflowStepConfig stepConfig) {
        if (moRef.getType() != ManagedObjectType.MANAGEMENTSERVER) {
            return false;
        } else {
            ManagedObjectReferenceWithProperties mo = objectModel.getObject(moRef, new String[]{"managementServerType"});
            // With the constant on the left, an absent property gives false rather than an
            // exception.
            return "K8S".equals(mo.getProperty("managementServerType"));
        }
    }
}
