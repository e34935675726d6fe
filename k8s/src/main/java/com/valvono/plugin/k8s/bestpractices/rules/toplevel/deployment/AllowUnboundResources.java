/*
 * Checks that each namespace other than kube-system is bound by a resource quota. With
 * allow_unbound_resources false, initialize requests namespace, resource quota and pod facts and
 * registers the rule. evaluate matches quotas to namespaces by name. For each matching quota it
 * uses countPods to decide whether that quota is enough. Each namespace gets exactly one pass or
 * one failure, and evaluate returns false.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.deployment;

import com.valvono.events.model.ValvonoException;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateBooleanRule;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.fasterxml.jackson.databind.JsonNode;

import io.fabric8.kubernetes.api.model.Namespace;
import io.fabric8.kubernetes.api.model.NamespaceList;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodList;
import io.fabric8.kubernetes.api.model.ResourceQuota;
import io.fabric8.kubernetes.api.model.ResourceQuotaList;

import org.jeasy.rules.api.Facts;
import org.jeasy.rules.api.Rules;

/**
 *
 * Deploy would be better served with resource quotas bound to namespaces
 */
public class AllowUnboundResources extends TemplateBooleanRule {


    /**
     * Both labels are looked up once, when the class loads, through the static getLabel.
     */
    private static final String NAMESPACE_LABEL = getLabel( "NAMESPACE_LABEL");
    private static final String POD_LABEL = getLabel( "POD_LABEL");

    public AllowUnboundResources(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public void initialize( JsonNode jnode, Rules rules) throws ValvonoException {
        // always process the node
        processNode( jnode);

        if (!getValue()) {
            // facts enabled
            for (K8sFactType resourceType:resourceTypes) {
                enableFactCheck(resourceType);
            }
            // register if unbound resources are not allowed
            rules.register(this);
        }
    }

    @Override
    public boolean evaluate(Facts facts) {
        ResourceQuotaList quotas = facts.get(K8sFactType.RESOURCE_QUOTAS.name());
        // just iterate through the namespaces to check if there's at least one resource quota
        NamespaceList namespaces = facts.get(K8sFactType.NAMESPACES.name());
        // The quota list is read once before this loop and rescanned in full for every namespace.
        for (Namespace namespace: namespaces.getItems()) {
            // can never bind kube-system - just skip
            if ("kube-system".equals( namespace.getMetadata().getName())) {
                continue;
            }
            boolean hasQuota = false;

            for (ResourceQuota quota: quotas.getItems()) {
                // A quota binds a namespace when the quota's metadata namespace equals the
                // namespace name.
                if (namespace.getMetadata().getName().equals(quota.getMetadata().getNamespace())) {
                    // need to check if there are pods bound to the namespace
                    // or if the pods resource is limited by the quota
                    int podCount = countPods( namespace.getMetadata().getName(), facts);
                    // A matching quota is enough when the namespace has no pods or its hard limits
                    // include "pods". Example: namespace web with 2 pods and a quota limiting only
                    // cpu fails, and adding a pods limit makes it pass. A namespace with no quota
                    // at all fails even when it is empty.
                    if ((podCount == 0) || quota.getSpec().getHard().containsKey("pods")){
                        hasQuota = true;
                    }
                }
            }
            // With several matching quotas, one qualifying quota is enough, since hasQuota is
            // never reset to false inside the quota loop.
            if (hasQuota) {
                addRuleExecution(getTitle(), NAMESPACE_LABEL, namespace.getMetadata().getName());
            } else {
                addRuleExecutionFailure(getTitle(), NAMESPACE_LABEL, namespace.getMetadata().getName(),
                        getLabel("UNBOUND_RESOURCES_WARNING_FORMAT", namespace.getMetadata().getName(), POD_LABEL));

            }
        }
        return false;
    }

    /**
     * Scans the whole pod fact on every call and counts the pods whose namespace equals the given
     * name. It returns 0 when none match.
     */
    private int countPods(String namespace, Facts facts) {
        PodList pods = facts.get(K8sFactType.PODS.name());
        int count = 0;
        for (Pod pod: pods.getItems()) {
            if (namespace.equals(pod.getMetadata().getNamespace() )) {
                count++;
            }
        }
        return count;
    }


    @Override
    protected String getSimpleLabel() {
        return "allow_unbound_resources";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }

    @Override
    protected String getTitle() {
        return "Allow unbound resources";
    }

    @Override
    public String getName() {
        return "deployment/allow unbound resources rule";
    }

    @Override
    public String getDescription() {
        return "allow unbound resources rule";
    }

    @Override
    protected K8sFactType getFactType() {
        return K8sFactType.NOFACT;
    }

    private static K8sFactType[] resourceTypes = {
            K8sFactType.NAMESPACES,
            K8sFactType.RESOURCE_QUOTAS,
            K8sFactType.PODS
    };
}
