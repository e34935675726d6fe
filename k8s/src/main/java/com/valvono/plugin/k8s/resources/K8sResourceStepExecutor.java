/*
 * Shared base for step executors that manipulate Kubernetes resources. It accepts as a target only
 * a management server whose managementServerType property is K8S.
 */
package com.valvono.plugin.k8s.resources;

import com.valvono.events.model.ManagedObjectReference;
import com.valvono.events.model.ManagedObjectType;
import com.valvono.workflow.plugin.StepPluginExecutor;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;

/**
 * Common methods for K8s resource manipulation step executors.
 */
public abstract class K8sResourceStepExecutor extends StepPluginExecutor {

    protected static final String K8S_MANAGEMENT_SERVER_TYPE = "K8S";
    /**
     * Keys of the step configuration data; the validator reads the manifest under KEY_MANIFEST.
     */
    protected static final String KEY_MANIFEST = "manifest";
    protected static final String KEY_NAMESPACE = "namespace";
    protected static final String KEY_CREATE_UPDATE = "create_update";

    @Override
    public boolean isValidTarget(ManagedObjectReference target, WorkflowStepConfig step) {
        if (target == null || target.getType() != ManagedObjectType.MANAGEMENTSERVER) {
            return false;
        }
        // Only the managementServerType property is fetched. The comparison is exact and
        // case-sensitive, so a server of any other type is rejected.
        ManagedObjectReferenceWithProperties mo = objectModel.getObject(target, new String[]{"managementServerType"});
        return K8S_MANAGEMENT_SERVER_TYPE.equals(mo.getProperty("managementServerType"));
    }

}
