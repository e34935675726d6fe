/*
 * Checks that pods, deployments and network policies use a fixed expected API version string.
 * Unlike the allow_ rules, it registers when require_latest_api_version is true and requests ten
 * fact types. evaluate compares each object's apiVersion with the expected string through
 * isLatest, which records a pass or a failure. Results are recorded as side effects and evaluate
 * returns false.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.deployment;

import com.valvono.events.model.ValvonoException;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateBooleanRule;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.fasterxml.jackson.databind.JsonNode;

import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodList;
import io.fabric8.kubernetes.api.model.extensions.Deployment;
import io.fabric8.kubernetes.api.model.extensions.DeploymentList;
import io.fabric8.kubernetes.api.model.extensions.NetworkPolicy;
import io.fabric8.kubernetes.api.model.extensions.NetworkPolicyList;

import org.jeasy.rules.api.Facts;
import org.jeasy.rules.api.Rules;

/**
 * Require resources to use the latest api version
 */
public class RequireLatestApiVersionRule extends TemplateBooleanRule {


    public RequireLatestApiVersionRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public void initialize( JsonNode jnode, Rules rules) throws ValvonoException {
        // always process the node
        processNode( jnode);

        // True turns the check on. False leaves the rule unregistered, with no facts requested.
        if (getValue()) {
            // facts enabled
            for (K8sFactType resourceType:resourceTypes) {
                enableFactCheck(resourceType);
            }
            // register if the latest api version is required
            rules.register(this);
        }
    }

    @Override
    public boolean evaluate(Facts facts) {
        // The comparison is exact string equality with the newest group version of each type.
        // For example, a deployment at "apps/v1" passes but one at "extensions/v1beta1" fails.
        String latestApiVersion = "v1";
        // Pods are expected at plain "v1", since the core group has no prefix.
        PodList pods = facts.get(K8sFactType.PODS.name());
        for (Pod pod: pods.getItems()) {
            isLatest(K8sFactType.PODS.getLabel(), pod.getMetadata().getName(), latestApiVersion, pod.getApiVersion());
        }
        DeploymentList deployments = facts.get(K8sFactType.DEPLOYMENTS.name());
        for (Deployment deployment: deployments.getItems()) {
            isLatest(K8sFactType.DEPLOYMENTS.getLabel(), deployment.getMetadata().getName(), "apps/v1", deployment.getApiVersion());
        }
        // Network policies are expected at "networking.k8s.io/v1", so one at "extensions/v1beta1"
        // fails.
        NetworkPolicyList policies = facts.get(K8sFactType.NETWORK_POLICIES.name());
        for (NetworkPolicy policy: policies.getItems()) {
            isLatest(K8sFactType.NETWORK_POLICIES.getLabel(), policy.getMetadata().getName(), "networking.k8s.io/v1", policy.getApiVersion());
        }
        return false;
    }

    /**
     * Compares with latest.equals(actual), so a null actual counts as a mismatch and is recorded
     * as a failure.
     */
    protected void isLatest(String type, String name, String latest, String actual) {
        if (!latest.equals(actual)) {
            addRuleExecutionFailure(getTitle(), type, name,
                    getLabel("API_VERSION_WARNING_FORMAT", type, name, actual, latest));

        } else {
            addRuleExecution(getTitle(), type, name);
        }
    }


    @Override
    protected String getSimpleLabel() {
        return "require_latest_api_version";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }

    @Override
    protected String getTitle() {
        return "Require latest api version";
    }

    @Override
    public String getName() {
        return "deployment/require latest api version rule";
    }

    @Override
    public String getDescription() {
        return "require latest api version rule";
    }

    @Override
    protected K8sFactType getFactType() {
        return K8sFactType.NOFACT;
    }

    /**
     * initialize enables all ten types, but evaluate reads only the pod, deployment and network
     * policy facts from them.
     */
    private static K8sFactType[] resourceTypes = {
            K8sFactType.PODS,
            K8sFactType.SERVICES,
            K8sFactType.PERSISTENT_VOLUME_CLAIMS,
            K8sFactType.REPLICATION_CONTROLLERS,
            K8sFactType.DEPLOYMENTS,
            K8sFactType.DAEMON_SETS,
            K8sFactType.REPLICA_SETS,
            K8sFactType.INGRESSES,
            K8sFactType.JOBS,
            K8sFactType.NETWORK_POLICIES
    };
}
