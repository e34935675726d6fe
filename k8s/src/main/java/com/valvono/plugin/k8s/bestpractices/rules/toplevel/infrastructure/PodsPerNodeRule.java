/*
 * Counts the pods scheduled on each node and checks each count against the configured minimum and
 * maximum. It reads both the PODS fact, which is its own fact type, and the NODES fact. initialize
 * therefore requests NODES after the parent has set up the bounds. Each node gets its own debug
 * line and validation, keyed by the node name.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.infrastructure;

import com.valvono.events.model.ValvonoException;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateMinMaxIntRule;
import com.fasterxml.jackson.databind.JsonNode;

import io.fabric8.kubernetes.api.model.Node;
import io.fabric8.kubernetes.api.model.NodeList;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodList;

import org.jeasy.rules.api.Facts;
import org.jeasy.rules.api.Rules;

/**
 * Rule to define the maximum number of pods per node
 *
 */
public class PodsPerNodeRule extends TemplateMinMaxIntRule {

    public PodsPerNodeRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public void initialize(JsonNode jnode, Rules rules) throws ValvonoException {
        super.initialize(jnode, rules);
        // Without this, the NODES fact that evaluate iterates would not be requested.
        enableFactCheck(K8sFactType.NODES);
    }

    @Override
    public boolean evaluate(Facts facts) {
        NodeList k8sNodes = facts.get(K8sFactType.NODES.name());
        PodList pods = facts.get(K8sFactType.PODS.name());
        // Each node scans the whole pod list, so the work is nodes times pods comparisons.
        for (Node k8sNode : k8sNodes.getItems()) {
            int podCount = 0;
            for (Pod pod : pods.getItems()) {
                // Pods with no node name are counted on no node. Example: with nodes a and b and
                // pods on a, a and b, a counts 2 and b counts 1.
                if (k8sNode.getMetadata().getName().equals(pod.getSpec().getNodeName())) {
                    podCount++;
                }
            }
            logger.debug(getLabel("NAME_TITLE_INT_VALUE_FORMAT", k8sNode.getMetadata().getName(), getTitle(), podCount));
            // A node with no pods is still validated, with a count of 0.
            validateValue(podCount, K8sFactType.NODES.getLabel(), k8sNode.getMetadata().getName());

        }
        return false;
    }

    @Override
    protected String getSimpleLabel() {
        return "pods_per_node";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }

    @Override
    protected String getTitle() {
        return "Pods per node";
    }

    @Override
    public String getName() {
        return "infrastructure/pods per node rule";
    }

    @Override
    public String getDescription() {
        return "pods per node rule";
    }

    @Override
    protected K8sFactType getFactType() {
        return K8sFactType.PODS;
    }
}
