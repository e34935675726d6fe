/*
 * Parses every node's pods capacity from the NODES facts as an integer, logs it and passes it with
 * the node name to the inherited integer min/max check. It follows the same steps as the CPU rule,
 * but it does not handle a millicore form.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.infrastructure.nodes.nodecapacity;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateMinMaxIntRule;

import io.fabric8.kubernetes.api.model.Node;
import io.fabric8.kubernetes.api.model.NodeList;

import org.jeasy.rules.api.Facts;

/**
 * Checks each node's pod capacity against the configured integer minimum and maximum.
 */
public class PodsRule extends TemplateMinMaxIntRule {

    public PodsRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public boolean evaluate(final Facts fs) {
        // The NodeList is read under the NODES enum name from getFactType, the same key the CPU
        // and memory rules use.
        NodeList k8sNodes = fs.get(getFactType().name());
        for (Node k8sNode : k8sNodes.getItems()) {
            // The "pods" capacity amount must be a plain whole number here, because
            // Integer.parseInt throws NumberFormatException for any other form.
            int pods = Integer.parseInt(k8sNode.getStatus().getCapacity().get("pods").getAmount());
            logger.debug (getLabel("INT_OBJECT_COUNT_FORMAT", k8sNode.getMetadata().getName(), getTitle(), pods));
            // Called once per node, so a cluster of three nodes gives three checks, each tagged
            // with its node name.
            validateValue(pods, getFactType().getLabel(), k8sNode.getMetadata().getName());
        }
        // false keeps the engine from running any action; the checks above carry the results.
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
        return "Node pods capacity";
    }

    @Override
    public String getName() {
        return "infrastructure/node/capacity pods rule";
    }

    @Override
    public String getDescription() {
        return "capacity pods rule";
    }

    @Override
    protected K8sFactType getFactType() {
        return K8sFactType.NODES;
    }

}
