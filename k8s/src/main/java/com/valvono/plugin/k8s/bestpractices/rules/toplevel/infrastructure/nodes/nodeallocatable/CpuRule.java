/*
 * Checks each node's allocatable CPU as a whole number of cpus. evaluate reads the cpu quantity's
 * amount string, converts it to an int, logs it at debug level and passes it to the int form of
 * validateValue with the fact label and node name. The label, title and fact type come from the
 * overrides below.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.infrastructure.nodes.nodeallocatable;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateMinMaxIntRule;

import io.fabric8.kubernetes.api.model.Node;
import io.fabric8.kubernetes.api.model.NodeList;

import org.jeasy.rules.api.Facts;

public class CpuRule extends TemplateMinMaxIntRule {
    public CpuRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public boolean evaluate(Facts facts) {
        NodeList k8sNodes = facts.get(getFactType().name());
        for (Node k8sNode : k8sNodes.getItems()) {
            // A whole number such as "4" is read as it is. A millicore amount like "3900m" counts
            // its whole cpus, here 3. A node with no "cpu" allocatable entry throws
            // NullPointerException here.
            String cpu = k8sNode.getStatus().getAllocatable().get("cpu").getAmount();
            // Integer division cuts off the remainder, so 1999m gives 1 and 500m gives 0. A
            // decimal such as 1.5, or any suffix other than m, makes Integer.parseInt throw
            // NumberFormatException.
            int cpus = cpu.endsWith("m") ? Integer.parseInt(cpu.substring(0, cpu.length() - 1)) / 1000 : Integer.parseInt(cpu);
            logger.debug(getLabel("INT_OBJECT_COUNT_FORMAT", k8sNode.getMetadata().getName(), getTitle(), cpus));
            validateValue(cpus, getFactType().getLabel(), k8sNode.getMetadata().getName());
        }
        // Results come only from the validateValue calls. Returning false keeps the engine from
        // running this rule's actions.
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
        return "Node allocatable cpu";
    }

    @Override
    public String getName() {
        return "infrastructure/node/allocatable cpu rule";
    }

    @Override
    public String getDescription() {
        return "allocatable cpu rule";
    }

    @Override
    protected K8sFactType getFactType() {
        return K8sFactType.NODES;
    }
}
