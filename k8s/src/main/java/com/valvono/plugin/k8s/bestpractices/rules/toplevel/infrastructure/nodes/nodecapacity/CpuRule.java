/*
 * Reads every node's CPU capacity from the NODES facts, turns it into a whole number of CPUs, logs
 * it and hands it to the inherited integer min/max check along with the node name. evaluate does
 * all the work itself, while the other overrides supply the label, title, name and fact type the
 * template uses.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.infrastructure.nodes.nodecapacity;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateMinMaxIntRule;

import io.fabric8.kubernetes.api.model.Node;
import io.fabric8.kubernetes.api.model.NodeList;

import org.jeasy.rules.api.Facts;

/**
 * Checks each node's CPU capacity against the configured integer minimum and maximum.
 */
public class CpuRule extends TemplateMinMaxIntRule {

    public CpuRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public boolean evaluate(final Facts fs) {
        // The facts are looked up by the enum name of getFactType, so a NodeList must be stored
        // under the NODES name before this rule is evaluated.
        NodeList k8sNodes = fs.get(getFactType().name());
        for (Node k8sNode : k8sNodes.getItems()) {
            // The "cpu" capacity amount is a whole number such as "4", or millicores such as
            // "3900m", which count their whole cpus, here 3.
            String cpu = k8sNode.getStatus().getCapacity().get("cpu").getAmount();
            // A value ending in m loses the suffix and is divided by 1000 with integer division,
            // while a plain value is parsed directly, so "1500m" becomes 1 and "8" becomes 8.
            int cpus = cpu.endsWith("m") ? Integer.parseInt(cpu.substring(0, cpu.length() - 1)) / 1000 : Integer.parseInt(cpu);
            logger.debug(getLabel("INT_OBJECT_COUNT_FORMAT", k8sNode.getMetadata().getName(), getTitle(), cpus));
            validateValue(cpus, getFactType().getLabel(), k8sNode.getMetadata().getName());
        }
        // Returning false means the rules engine runs no action for this rule; any outcome comes
        // from the validateValue calls above.
        return false;
    }

    @Override
    protected String getSimpleLabel() {
        return "cpu";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }

    @Override
    protected String getTitle() {
        return "Node cpu capacity";
    }

    @Override
    public String getName() {
        return "infrastructure/node/capacity cpu rule";
    }

    @Override
    public String getDescription() {
        return "capacity cpu rule";
    }

    @Override
    protected K8sFactType getFactType() {
        return K8sFactType.NODES;
    }
}
