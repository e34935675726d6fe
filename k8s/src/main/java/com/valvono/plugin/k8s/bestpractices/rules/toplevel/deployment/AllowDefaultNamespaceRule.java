/*
 * Flags Kubernetes resources that sit in the default namespace. When the template sets
 * allow_default_namespace to false, initialize requests ten resource fact types and registers the
 * rule. evaluate then walks each type's list from the facts and records one pass or one failure
 * per resource. All the checking happens inside evaluate, which returns false, so Easy Rules never
 * fires an action afterwards.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.deployment;

import com.valvono.events.model.ValvonoException;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateBooleanRule;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.fasterxml.jackson.databind.JsonNode;

import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.api.model.KubernetesResourceList;
import io.fabric8.kubernetes.api.model.ObjectMeta;

import org.jeasy.rules.api.Facts;
import org.jeasy.rules.api.Rules;

/**
 * Block deployments trying to use the default namespace
 */
public class AllowDefaultNamespaceRule extends TemplateBooleanRule {
    public AllowDefaultNamespaceRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public void initialize( JsonNode jnode, Rules rules) throws ValvonoException {
        // always process the node
        processNode( jnode);

        // A false value means the default namespace is disallowed. With true the rule is neither
        // registered nor given facts, so it never runs.
        if (!getValue()) {
            // facts enabled
            for (K8sFactType resourceType:resourceTypes) {
                enableFactCheck(resourceType);
            }
            // register if the default namespace is not allowed
            rules.register(this);
        }
    }

    @Override
    public boolean evaluate(Facts facts) {
        // loop through each of the fact types we register on
        for (K8sFactType resourceType:resourceTypes) {
            evaluateResources(facts, resourceType);
        }
        return false;
    }

    private void evaluateResources(Facts facts, K8sFactType factType) {
        // Each fact is stored under the enum constant's name and read as a generic resource list,
        // which lets one loop handle every listed type.
        KubernetesResourceList resourceList = facts.get(factType.name());
        for (Object resource: resourceList.getItems()) {
            ObjectMeta meta;
            // The cast relies on every item in these fabric8 lists carrying metadata.
            meta = ((HasMetadata)resource).getMetadata();
            logger.debug(getLabel( "RESOURCE_NAMESPACE_FORMAT", factType.getLabel(), meta.getName()));
            // The match ignores case, so "default" and "Default" both count. A null namespace
            // falls to the pass branch.
            if ("Default".equalsIgnoreCase(meta.getNamespace())) {
                // avoid the default k8s service
                if ("kubernetes".equals(meta.getName() ) &&
                        "Service".equals(((HasMetadata) resource).getKind() )) {
                    // The built-in "kubernetes" Service lives in the default namespace, so it is
                    // skipped with neither a pass nor a failure.
                    continue;
                }
                addRuleExecutionFailure(
                        getTitle(),
                        factType.getLabel(),
                        meta.getName(),
                        getLabel( "DEFAULT_NAMESPACE_WARNING_FORMAT", factType.getLabel(), meta.getName()));
            } else {
                addRuleExecution(getTitle(), factType.getLabel(), meta.getName());
            }

        }
    }


    @Override
    protected String getSimpleLabel() {
        return "allow_default_namespace";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }

    @Override
    protected String getTitle() {
        return "Allow default namespace";
    }

    @Override
    public String getName() {
        return "deployment/allow default namespace rule";
    }

    @Override
    public String getDescription() {
        return "allow default namespace rule";
    }

    @Override
    protected K8sFactType getFactType() {
        return K8sFactType.NOFACT;
    }
    /**
     * initialize enables these types and evaluate walks them in this order, so adding a type here
     * adds it to both.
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
            K8sFactType.NETWORK_POLICIES,
    };

}
