/*
 * Applies a Kubernetes YAML manifest to a cluster through a supplied client, running the create,
 * update, create-or-update or delete that the subclass returns from getResourceAction. execute
 * validates the whole YAML, splits it into documents and hands each one to publishValidManifest,
 * stopping at the first failure. Each document is loaded into resources, and each resource passes
 * in turn through publishResource, invokeResourceAction and one of the run methods. The run
 * methods return null on success and a failed WorkflowTaskResult otherwise, and client exceptions
 * thrown anywhere below are turned into return codes in publishValidManifest. The task closes the
 * client when execute returns, and it reports the cluster as its lockable and related object.
 */
package com.valvono.plugin.k8s.resources;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.plugin.k8s.K8sStepReturnCodes;
import com.valvono.plugin.k8s.YAMLUtils;
import com.valvono.plugin.k8s.utils.K8sUtils;
import com.valvono.workflow.plugin.StepPluginTask;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.services.Labels;
import com.fasterxml.jackson.databind.JsonMappingException;

import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.api.model.Namespace;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A step plugin for creating, removing, replacing, or updating a Kubernetes resource.
 */
public abstract class AbstractK8sResourceActionTask implements StepPluginTask {

    private static final Logger log = LoggerFactory.getLogger("wfplugins.k8s.resource");
    private static final String MESSAGE_DELIMITER = ", ";
    private static final String UTF8 = "UTF-8";
    /**
     * Used for namespaced resources when neither the step nor the manifest names a namespace.
     */
    private static final String DEFAULT_NAMESPACE = "default";
    private static final String RESOURCE_KIND_NAMESPACE = "Namespace";
    /**
     * These are keys passed to labels.getLabel to build the message for each failure; the return
     * codes themselves come from K8sStepReturnCodes.
     */
    private static final String RESOURCE_ACTION_INVALID_MANIFEST = "RESOURCE_ACTION_INVALID_MANIFEST";
    private static final String RESOURCE_ACTION_INVALID_NAMESPACE = "RESOURCE_ACTION_INVALID_NAMESPACE";
    private static final String RESOURCE_ACTION_NAMESPACE_DOES_NOT_EXIST = "RESOURCE_ACTION_NAMESPACE_DOES_NOT_EXIST";
    private static final String RC_RESOURCE_ACTION_YAML_CONVERSION = "RC_RESOURCE_ACTION_YAML_CONVERSION";
    private static final String RESOURCE_ACTION_KUBE_JSON_EXCEPTION = "RESOURCE_ACTION_KUBE_JSON_EXCEPTION";
    private static final String RESOURCE_ACTION_KUBE_EXCEPTION = "RESOURCE_ACTION_KUBE_EXCEPTION";
    private static final String GENERAL_ERROR = "GENERAL_ERROR";
    private static final String RESOURCE_ACTION_INVALID_TYPE = "RESOURCE_ACTION_INVALID_TYPE";
    private static final String RESOURCE_ACTION_CREATE_FAILURE = "RESOURCE_ACTION_CREATE_FAILURE";
    private static final String RESOURCE_ACTION_UPDATE_FAILURE = "RESOURCE_ACTION_UPDATE_FAILURE";
    private static final String RESOURCE_ACTION_DELETE_FAILURE = "RESOURCE_ACTION_DELETE_FAILURE";
    private static final String NONEXISTANT_NAMESPACE = "NONEXISTANT_NAMESPACE";

    private final ManagedObjectReferenceWithProperties cluster;
    private final KubernetesClient kubeClient;
    /**
     * Returned as the message of a successful result, and logged at info level before each
     * resource is acted on.
     */
    private final String successString;
    private final String yaml;
    /**
     * Step-level namespace; when non-empty it is checked once per document and overrides any
     * namespace the manifest sets.
     */
    private final String namespace;
    private final Labels labels;

    /**
     * The task takes over the client, and execute closes it on both of its return paths.
     */
    public AbstractK8sResourceActionTask(Labels labels, ManagedObjectReferenceWithProperties cluster, KubernetesClient kubeClient, String successString, String yaml, String namespace) {
        this.labels = labels;
        this.cluster = cluster;
        this.kubeClient = kubeClient;
        this.successString = successString;
        this.yaml = yaml;
        this.namespace = namespace;
    }

    @Override
    public WorkflowTaskResult execute() throws ValvonoException {
        // Validate the YAML.
        List<String> invalidYaml = YAMLUtils.validate(yaml);
        // A YAML error stops the task before any document is sent. The client is closed here
        // because this early return skips the close below.
        if (!invalidYaml.isEmpty()) {
            kubeClient.close();
            return buildFailedWorkflowTaskResult(K8sStepReturnCodes.RC_RESOURCE_ACTION_INVALID_YAML, StringUtils.join(invalidYaml, MESSAGE_DELIMITER));        
        }

        // Check if the YAML contains multiple documents. If so, process each document separately.
        List<String> manifests = YAMLUtils.splitManifests(yaml);
        // Seeded with an invalid-manifest failure so that a split yielding no documents returns
        // that failure instead of a success.
        WorkflowTaskResult result = new WorkflowTaskResult("", K8sStepReturnCodes.RC_RESOURCE_ACTION_INVALID_MANIFEST, false, labels.getLabel(RESOURCE_ACTION_INVALID_MANIFEST), "");
        for(String manifest : manifests) {
            result = publishValidManifest(kubeClient, namespace, manifest);
            // Later documents are skipped after the first failure, but resources from earlier
            // documents stay applied.
            if (!result.isSuccess()) {
                break;
            }
        }
        kubeClient.close();
        
        return result;
    }
    
    /**
     * Checks the step namespace, loads one YAML document into resources and publishes them in
     * order, returning success with successString only if every resource succeeds. Every exception
     * is mapped to a failed result here, so the methods below need no handling of their own. For
     * example, a KubernetesClientException whose cause is a JsonMappingException yields
     * RC_RESOURCE_ACTION_KUBE_JSON_EXCEPTION with the cause's message.
     */
    private WorkflowTaskResult publishValidManifest(KubernetesClient kubeClient, String namespace, String manifest){
        try {
            if (StringUtils.isNotEmpty(namespace)) {
                if (!K8sUtils.isValidK8sName(namespace)) {
                    return buildFailedWorkflowTaskResult(K8sStepReturnCodes.RC_RESOURCE_ACTION_INVALID_NAMESPACE, labels.getLabel(RESOURCE_ACTION_INVALID_NAMESPACE));
                }
                // A null from the server means the namespace does not exist. Because this runs per
                // document, a three-document manifest makes the same lookup three times.
                Namespace ns = kubeClient.namespaces().withName(namespace).get();
                if (ns == null) {
                    return buildFailedWorkflowTaskResult(K8sStepReturnCodes.RC_RESOURCE_ACTION_NAMESPACE_DOES_NOT_EXIST, labels.getLabel(RESOURCE_ACTION_NAMESPACE_DOES_NOT_EXIST, namespace));
                }
            }
            
            // Load all resources defined in the manifest and publish them one by one.
            manifest = manifest.trim();
            // The trimmed text is wrapped as a UTF-8 stream for the client's loader, which can
            // return several resources from one document. A document that loads to no resources
            // fails as an invalid manifest.
            InputStream manifestIn = IOUtils.toInputStream(manifest, UTF8);
            List<HasMetadata> list = kubeClient.load(manifestIn).get();
            if (list.isEmpty()) {
                return buildFailedWorkflowTaskResult(K8sStepReturnCodes.RC_RESOURCE_ACTION_INVALID_MANIFEST, labels.getLabel(RESOURCE_ACTION_INVALID_MANIFEST));
            } else {

                for (HasMetadata resource : list) {

                    WorkflowTaskResult failedResult = publishResource(kubeClient, namespace, resource);
                    // A non-null result is a failure, and resources earlier in the list have
                    // already been applied.
                    if (failedResult != null) {
                        return failedResult;
                    }

                }
            }
            return new WorkflowTaskResult("", K8sStepReturnCodes.RC_SUCCESS, true, successString, "");
        } catch (IOException e) {
            return buildFailedWorkflowTaskResult(K8sStepReturnCodes.RC_RESOURCE_ACTION_YAML_CONVERSION, labels.getLabel(RC_RESOURCE_ACTION_YAML_CONVERSION, e.getMessage()));
        } catch(NullPointerException e) {
            // A loaded resource with no metadata, for example, throws when publishResource or
            // checkValidManifestNamespaces reads its namespace, and is reported here as an invalid
            // manifest.
            return buildFailedWorkflowTaskResult(K8sStepReturnCodes.RC_RESOURCE_ACTION_INVALID_MANIFEST, labels.getLabel(RESOURCE_ACTION_INVALID_MANIFEST));
        } catch (KubernetesClientException e) {
            // Check for a Jackson exception, otherwise this is a catch-all and we output the cause
            // generically.
            if (e.getCause() instanceof JsonMappingException) {
                return buildFailedWorkflowTaskResult(K8sStepReturnCodes.RC_RESOURCE_ACTION_KUBE_JSON_EXCEPTION, labels.getLabel(RESOURCE_ACTION_KUBE_JSON_EXCEPTION, e.getCause().getMessage()));
            } else if (e.getCause() != null) {
                return buildFailedWorkflowTaskResult(K8sStepReturnCodes.RC_RESOURCE_ACTION_KUBE_EXCEPTION, labels.getLabel(RESOURCE_ACTION_KUBE_EXCEPTION, e.getCause().getMessage()));
            } else {
                return buildFailedWorkflowTaskResult(K8sStepReturnCodes.RC_RESOURCE_ACTION_KUBE_EXCEPTION, labels.getLabel(RESOURCE_ACTION_KUBE_EXCEPTION, e.getMessage()));
            }
        } catch (Exception e) {
            // Catches whatever the narrower clauses above do not, since those clauses are tried
            // first.
            return buildFailedWorkflowTaskResult(K8sStepReturnCodes.RC_GENERAL_ERROR, labels.getLabel(GENERAL_ERROR, e.getMessage()));
        }
    }
    
    /**
     * Chooses the namespace for one resource. The step namespace is used if it is set. Otherwise
     * the manifest's own namespace is used after checking that it exists on the server; that
     * namespace may still be empty, and invokeResourceAction then resolves it.
     */
    private WorkflowTaskResult publishResource(KubernetesClient kubeClient, String namespace, HasMetadata resource) {
        String resourceNamespace = namespace;
        if (StringUtils.isEmpty(resourceNamespace)) {
            // Check that the namespace named in the manifest exists
            String errorResult = checkValidManifestNamespaces(kubeClient, resource);
            if (!StringUtils.isEmpty(errorResult)) {
                return buildFailedWorkflowTaskResult(K8sStepReturnCodes.RC_RESOURCE_ACTION_INVALID_MANIFEST_NAMESPACE, errorResult);
            }
            resourceNamespace = resource.getMetadata().getNamespace();
        }

        // Logged before the action runs, so it appears even if the action then fails.
        log.info(successString);

        return invokeResourceAction(kubeClient, resourceNamespace, resource);
    }

    
    private WorkflowTaskResult invokeResourceAction(KubernetesClient kubeClient, String namespace, HasMetadata resource) {

        // Namespace objects are cluster-scoped, so they keep an empty namespace and are addressed
        // without inNamespace. Any other kind falls back to default; for example, a Deployment
        // with no namespace in either the step or the manifest is applied in default.
        if (StringUtils.isEmpty(namespace) && !RESOURCE_KIND_NAMESPACE.equalsIgnoreCase(resource.getKind())) {
            namespace = DEFAULT_NAMESPACE;
        }
                
        // The action is fetched again for each resource. A value not handled by the cases yields
        // an invalid-type failure.
        switch (getResourceAction()) {
            case CREATE_OR_UPDATE: return runCreateUpdateResourceAction(kubeClient, namespace, resource);
            case CREATE: return runCreateResourceAction(kubeClient, namespace, resource);
            case UPDATE: return runUpdateResourceAction(kubeClient, namespace, resource);
            case REMOVE: return runDeleteResourceAction(kubeClient, namespace, resource);
            default:
                return buildFailedWorkflowTaskResult(K8sStepReturnCodes.RC_RESOURCE_ACTION_INVALID_TYPE, labels.getLabel(RESOURCE_ACTION_INVALID_TYPE, getResourceAction()));
        }
    }
    
    private WorkflowTaskResult runCreateUpdateResourceAction(KubernetesClient kubeClient, String namespace, HasMetadata resource) {
        // Succeeds unless the client throws, in which case the exception is handled in
        // publishValidManifest.
        createUpdateResource(kubeClient, namespace, resource);
        return null;
    }
    
    private WorkflowTaskResult runCreateResourceAction(KubernetesClient kubeClient, String namespace, HasMetadata resource) {
        // Existence is checked first, so an existing resource is left untouched and the step fails
        // instead of replacing it.
        if (isExistingResourceFromManifest(kubeClient, namespace, resource)) {
            return buildFailedWorkflowTaskResult(K8sStepReturnCodes.RC_RESOURCE_ACTION_CREATE_FAILURE, labels.getLabel(RESOURCE_ACTION_CREATE_FAILURE));
        } else {
            createUpdateResource(kubeClient, namespace, resource);
        }   
        return null;
    }
    
    private WorkflowTaskResult runUpdateResourceAction(KubernetesClient kubeClient, String namespace, HasMetadata resource) {
        // The reverse of the create check: only resources already on the server are replaced.
        if (!isExistingResourceFromManifest(kubeClient, namespace, resource)) {
            return buildFailedWorkflowTaskResult(K8sStepReturnCodes.RC_RESOURCE_ACTION_UPDATE_FAILURE, labels.getLabel(RESOURCE_ACTION_UPDATE_FAILURE));
        } else {
            createUpdateResource(kubeClient, namespace, resource);
        }
        return null;
    }
    
    private WorkflowTaskResult runDeleteResourceAction(KubernetesClient kubeClient, String namespace, HasMetadata resource) {
        // Exactly one of the two branches runs, since the namespace is either empty or not. A
        // false return from delete counts as a failure.
        if ((StringUtils.isNotEmpty(namespace) && !kubeClient.resource(resource).inNamespace(namespace).delete())
                || (StringUtils.isEmpty(namespace) && !kubeClient.resource(resource).delete())) {
            return buildFailedWorkflowTaskResult(K8sStepReturnCodes.RC_RESOURCE_ACTION_DELETE_FAILURE, labels.getLabel(RESOURCE_ACTION_DELETE_FAILURE));
        }
        return null;
    }
    
    private boolean isExistingResourceFromManifest(KubernetesClient kubeClient, String namespace, HasMetadata resource) {
        try {
            if (StringUtils.isNotEmpty(namespace))  {
                // A resource exists when the server returns a non-null object for its identity.
                return kubeClient.resource(resource).inNamespace(namespace).fromServer().get() != null;
            } 
            return kubeClient.resource(resource).fromServer().get() != null;
        } catch (ClassCastException e) {
            // A lookup that fails with a ClassCastException counts as an existing resource.
            return true;
        }
    }

    private void createUpdateResource(KubernetesClient kubeClient, String namespace, HasMetadata resource) {
        if (StringUtils.isNotEmpty(namespace))  {
            // Create, update and create-or-update all end here; those actions differ only in the
            // existence checks made before this call.
            kubeClient.resource(resource).inNamespace(namespace).createOrReplace();
        } else {
            kubeClient.resource(resource).createOrReplace();
        }
    }
    
    /**
     * Each concrete task supplies this to choose which action invokeResourceAction runs.
     */
    protected abstract K8sResourceAction getResourceAction();
    
    /**
     * Returns an error message when the manifest names a namespace the server does not have. It
     * returns null when that namespace exists or is not set, and the caller treats null and empty
     * alike.
     */
    private String checkValidManifestNamespaces(KubernetesClient kubeClient, HasMetadata resource) {
        String manifestNamespace = resource.getMetadata().getNamespace();
        if (StringUtils.isNotEmpty(manifestNamespace)) {
            Namespace ns = kubeClient.namespaces().withName(manifestNamespace).get();
            if (ns == null) {
                return labels.getLabel(NONEXISTANT_NAMESPACE, manifestNamespace, resource.getMetadata().getName());
            }
        }
        return null;
    }

    /**
     * Logs the message at error level and uses it as the message of a result whose success flag is
     * false.
     */
    private WorkflowTaskResult buildFailedWorkflowTaskResult(String returnCode, String logMessage) {

        log.error(logMessage);
        return new WorkflowTaskResult("", returnCode, false, logMessage, "");
    }

    @Override
    public Map<ManagedObjectReference, Boolean> getLockableResources() {
        // A new map is built on each call, holding only the cluster mapped to true.
        Map<ManagedObjectReference, Boolean> lockables = new HashMap<>();
        lockables.put(cluster, true);
        return lockables;
    }

    @Override
    public Collection<? extends ManagedObjectReference> getRelatedObjects() {
        // The cluster is the only related object.
        return Arrays.asList(cluster);
    }
    
}
