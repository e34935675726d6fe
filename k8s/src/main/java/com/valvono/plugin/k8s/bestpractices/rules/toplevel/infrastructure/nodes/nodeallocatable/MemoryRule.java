/*
 * Checks each node's allocatable memory as text rather than as a number. evaluate reads the memory
 * quantity's amount, logs it at debug level, and calls validateValue with the fact label and node
 * name. The pattern override sets the accepted text form.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.infrastructure.nodes.nodeallocatable;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateMinMaxTextRule;

import io.fabric8.kubernetes.api.model.Node;
import io.fabric8.kubernetes.api.model.NodeList;

import org.jeasy.rules.api.Facts;

public class MemoryRule extends TemplateMinMaxTextRule {
    public MemoryRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public boolean evaluate(Facts facts) {
        NodeList k8sNodes = facts.get(getFactType().name());
        for (Node k8sNode : k8sNodes.getItems()) {
            // A node with no memory key in its allocatable map throws NullPointerException when
            // getAmount is called on the missing entry.
            String memory = k8sNode.getStatus().getAllocatable().get("memory").getAmount();
            logger.debug(getLabel("TEXT_OBJECT_COUNT_FORMAT", k8sNode.getMetadata().getName(), getTitle(), memory));
            validateValue(memory, getFactType().getLabel(), k8sNode.getMetadata().getName());
        }
        // Any finding is raised by validateValue. The false result means the engine runs no action
        // for this rule.
        return false;
    }

    @Override
    protected String getSimpleLabel() {
        return "memory";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }

    @Override
    protected String getTitle() {
        return "Node allocatable memory";
    }

    @Override
    protected String getPattern() {
        // Accepts digits or a star followed by Ki, such as 16302316Ki or *Ki. Values like 16Gi or
        // 1.5Ki do not match.
        return "^(\\*|\\d+)Ki$";
    }

    @Override
    public String getName() {
        return "infrastructure/node/allocatable memory rule";
    }

    @Override
    public String getDescription() {
        return "allocatable memory rule";
    }

    @Override
    protected K8sFactType getFactType() {
        return K8sFactType.NODES;
    }
}
