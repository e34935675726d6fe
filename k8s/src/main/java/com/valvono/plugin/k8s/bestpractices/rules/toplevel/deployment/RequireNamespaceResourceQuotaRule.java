/*
 * Checks, when its boolean setting is on, that each namespace other than kube-system holds at
 * least one ResourceQuota. initialize reads the setting from the JSON node. Only when the setting
 * is true does it enable the namespace and resource-quota facts and register the rule. evaluate
 * then matches the two lists by namespace name and records a pass or a failure for each namespace.
 * Findings travel only through those recorded executions, because evaluate returns false.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.deployment;

import com.valvono.events.model.ValvonoException;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateBooleanRule;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.fasterxml.jackson.databind.JsonNode;

import io.fabric8.kubernetes.api.model.Namespace;
import io.fabric8.kubernetes.api.model.NamespaceList;
import io.fabric8.kubernetes.api.model.ResourceQuota;
import io.fabric8.kubernetes.api.model.ResourceQuotaList;

import org.jeasy.rules.api.Facts;
import org.jeasy.rules.api.Rules;

public class RequireNamespaceResourceQuotaRule extends TemplateBooleanRule {
    private static final String 	NAMESPACE_LABEL 			= getLabel("NAMESPACE_LABEL");

    /**
     * evaluate reads both of these lists from Facts, so initialize enables both of them rather
     * than the single type that getFactType reports.
     */
    private static K8sFactType[] resourceTypes = new K8sFactType[] { K8sFactType.NAMESPACES, K8sFactType.RESOURCE_QUOTAS };

    public RequireNamespaceResourceQuotaRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public void initialize(JsonNode jnode, Rules rules) throws ValvonoException {
        processNode(jnode);
        // If the setting is false, the rule is neither registered nor given any facts, so evaluate
        // never runs for it.
        if (getValue()) {
            for (K8sFactType resourceType : resourceTypes) {
                enableFactCheck(resourceType);
            }
            rules.register(this);
        }
    }

    @Override
    public boolean evaluate(Facts facts) {
        ResourceQuotaList quotas = facts.get(K8sFactType.RESOURCE_QUOTAS.name());
        NamespaceList namespaces = facts.get(K8sFactType.NAMESPACES.name());
        for (Namespace k8sNamespace : namespaces.getItems()) {
            // kube-system is skipped outright, so it gets neither a pass nor a failure entry.
            if ("kube-system".equals(k8sNamespace.getMetadata().getName())) {
                continue;
            }
            boolean hasQuota = false;
            // This is a linear scan over every quota, matching the quota's metadata namespace
            // against the namespace name; for example, namespace "dev" passes as soon as a quota
            // in "dev" is found, and break stops at that first match.
            for (ResourceQuota quota : quotas.getItems()) {
                if (k8sNamespace.getMetadata().getName().equals(quota.getMetadata().getNamespace())) {
                    hasQuota = true;
                    break;
                }
            }
            if (hasQuota) {
                addRuleExecution(getTitle(), NAMESPACE_LABEL, k8sNamespace.getMetadata().getName());
            } else {
                addRuleExecutionFailure(getTitle(), NAMESPACE_LABEL, k8sNamespace.getMetadata().getName(),
                        getLabel("NAMESPACE_QUOTA_WARNING_FORMAT",k8sNamespace.getMetadata().getName()));
            }
        }

        return false;
    }

    @Override
    protected String getSimpleLabel() {
        return "require_namespace_resource_quota";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }

    @Override
    protected String getTitle() {
        return "Require namespace resource quota";
    }

    @Override
    public String getName() {
        return "deployment/require namespace resource quota rule";
    }

    @Override
    public String getDescription() {
        return "require namespace resource quota rule";
    }

    @Override
    protected K8sFactType getFactType() {
        // NOFACT is returned because this rule needs two fact types, which initialize enables
        // through resourceTypes instead of through getFactType.
        return K8sFactType.NOFACT;
    }
}
