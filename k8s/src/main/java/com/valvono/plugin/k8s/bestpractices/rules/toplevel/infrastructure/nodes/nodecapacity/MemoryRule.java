/*
 * Reads each node's memory capacity string from the NODES facts, logs it and passes it unchanged,
 * with the node name, to the inherited text min/max check. Unlike the CPU and pod rules, nothing
 * is parsed here, and getPattern supplies the form the text is expected to take.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.infrastructure.nodes.nodecapacity;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateMinMaxTextRule;

import io.fabric8.kubernetes.api.model.Node;
import io.fabric8.kubernetes.api.model.NodeList;

import org.jeasy.rules.api.Facts;

/**
 * Checks each node's memory capacity, as text, against the configured minimum and maximum.
 */
public class MemoryRule extends TemplateMinMaxTextRule {

    public MemoryRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public boolean evaluate(final Facts fs) {
        NodeList k8sNodes = fs.get(getFactType().name());
        for (Node k8sNode : k8sNodes.getItems()) {
            // The amount stays raw text, such as "16393216Ki", so no number parsing happens in
            // this rule.
            String memory = k8sNode.getStatus().getCapacity().get("memory").getAmount();
            logger.debug (getLabel("TEXT_OBJECT_COUNT_FORMAT", k8sNode.getMetadata().getName(), getTitle(), memory));
            validateValue(memory, getFactType().getLabel(), k8sNode.getMetadata().getName());
        }
        // As in the other capacity rules, false keeps the engine from running an action after
        // evaluation.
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
        return "Node memory capacity";
    }

    @Override
    protected String getPattern() {
        // Matches digits or a single asterisk followed by Ki, so "8145908Ki" and "*Ki" match while
        // "8Gi" or "8145908" do not.
        return "^(\\*|\\d+)Ki$";
    }

    @Override
    public String getName() {
        return "infrastructure/node/capacity memory rule";
    }

    @Override
    public String getDescription() {
        return "capacity memory rule";
    }

    @Override
    protected K8sFactType getFactType() {
        return K8sFactType.NODES;
    }

}
