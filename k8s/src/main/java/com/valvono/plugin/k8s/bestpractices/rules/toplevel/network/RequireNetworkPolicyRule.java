/*
 * Marks each namespace other than kube-system as passing when at least one network policy lives in
 * it, and as failing with a warning otherwise. Its initialize override processes its JSON node
 * first. Only when getValue is then true does it enable fact checks for namespaces and network
 * policies and register itself with the rules. Because it needs two fact types, getFactType
 * returns NOFACT and evaluate reads both lists by their enum names.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.network;

import com.valvono.events.model.ValvonoException;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateBooleanRule;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.fasterxml.jackson.databind.JsonNode;

import io.fabric8.kubernetes.api.model.Namespace;
import io.fabric8.kubernetes.api.model.NamespaceList;
import io.fabric8.kubernetes.api.model.extensions.NetworkPolicy;
import io.fabric8.kubernetes.api.model.extensions.NetworkPolicyList;

import org.jeasy.rules.api.Facts;
import org.jeasy.rules.api.Rules;

public class RequireNetworkPolicyRule extends TemplateBooleanRule {

    private static final String NAMESPACE_LABEL = getLabel("NAMESPACE_LABEL");

    public RequireNetworkPolicyRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public void initialize(JsonNode jnode, Rules rules) throws ValvonoException {
        // register the rule and its facts only when enabled
        processNode(jnode);
        if (getValue()) {
            // Every type in resourceTypes is enabled here, so a new fact type that evaluate reads
            // must also be added to that array.
            for (K8sFactType resourceType : resourceTypes) {
                enableFactCheck(resourceType);
            }
            rules.register(this);
        }
    }

    @Override
    public boolean evaluate(Facts fs) {
        NetworkPolicyList policies = fs.get(K8sFactType.NETWORK_POLICIES.name());
        NamespaceList namespaces = fs.get(K8sFactType.NAMESPACES.name());
        for (Namespace namespace : namespaces.getItems()){
            // skip kube-system
            if ("kube-system".equals(namespace.getMetadata().getName())) {
                continue;
            }

            boolean hasPolicy = false;
            // Each namespace scans the policy list and stops at the first policy whose namespace
            // equals its name; with namespaces default and app and one policy in app, app passes
            // and default fails.
            for (NetworkPolicy policy : policies.getItems()) {
                if (namespace.getMetadata().getName().equals(policy.getMetadata().getNamespace())) {
                    hasPolicy = true;
                    break;
                }
            }
            if (hasPolicy) {
                addRuleExecution(getTitle(), NAMESPACE_LABEL, namespace.getMetadata().getName());
            } else {
                addRuleExecutionFailure(getTitle(), NAMESPACE_LABEL, namespace.getMetadata().getName(), getLabel("NAMESPACE_POLICY_WARNING_FORMAT", namespace.getMetadata().getName()));
            }
        }
        // false keeps the engine from running an action; each namespace's result is already
        // recorded.
        return false;
    }

    @Override
    protected String getSimpleLabel() {
        return "require_network_policy";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }

    @Override
    protected String getTitle() {
        return "Require network policy";
    }

    @Override
    public String getName() {
        return "deployment/require network policy rule";
    }

    @Override
    public String getDescription() {
        return "require network policy rule" ;
    }

    @Override
    protected K8sFactType getFactType() {
        return K8sFactType.NOFACT;
    }

    /**
     * The fact types enabled by initialize, which match the two lists evaluate reads.
     */
    private static K8sFactType[] resourceTypes = {K8sFactType.NAMESPACES, K8sFactType.NETWORK_POLICIES};
}
