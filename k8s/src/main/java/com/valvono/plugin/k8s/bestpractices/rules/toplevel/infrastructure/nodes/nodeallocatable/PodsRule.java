/*
 * Checks how many pods each node can have allocated. evaluate parses the pods amount as an int,
 * logs it at debug level, and passes it to the int form of validateValue with the fact label and
 * node name.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.infrastructure.nodes.nodeallocatable;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateMinMaxIntRule;

import io.fabric8.kubernetes.api.model.Node;
import io.fabric8.kubernetes.api.model.NodeList;

import org.jeasy.rules.api.Facts;

public class PodsRule extends TemplateMinMaxIntRule {
    public PodsRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public boolean evaluate(Facts facts) {
        NodeList k8sNodes = facts.get(getFactType().name());
        for (Node k8sNode : k8sNodes.getItems()) {
            // Parsed as a plain int, so 110 passes through unchanged. A suffix or decimal makes
            // Integer.parseInt throw NumberFormatException, and a node with no pods entry throws
            // NullPointerException.
            int pods = Integer.parseInt(k8sNode.getStatus().getAllocatable().get("pods").getAmount());
            logger.debug(getLabel("INT_OBJECT_COUNT_FORMAT", k8sNode.getMetadata().getName(), getTitle(), pods));
            validateValue(pods, getFactType().getLabel(), k8sNode.getMetadata().getName());
        }
        // The checks happen in validateValue. Returning false means the rules engine runs no
        // action for this rule.
        return false;
    }

    @Override
    protected String getSimpleLabel() {
        return "pods";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }

    @Override
    protected String getTitle() {
        return "Node allocatable pods";
    }

    @Override
    public String getName() {
        return "infrastructure/node/allocatable pods rule";
    }

    @Override
    public String getDescription() {
        return "allocatable pods rule";
    }

    @Override
    protected K8sFactType getFactType() {
        return K8sFactType.NODES;
    }
}
