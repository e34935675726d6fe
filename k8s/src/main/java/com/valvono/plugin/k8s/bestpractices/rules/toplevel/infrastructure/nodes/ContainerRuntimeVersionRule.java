/*
 * Checks the container runtime version that each cluster node reports in its node info, read from
 * the NODES fact. evaluate visits every node in list order, logs the value at debug level, then
 * calls validateValue with the fact label and the node name so any finding names its node. The
 * other overrides supply the label, title, pattern and fact type that the template base class
 * works from.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.infrastructure.nodes;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateMinMaxTextRule;

import io.fabric8.kubernetes.api.model.Node;
import io.fabric8.kubernetes.api.model.NodeList;

import org.jeasy.rules.api.Facts;

public class ContainerRuntimeVersionRule extends TemplateMinMaxTextRule {
    public ContainerRuntimeVersionRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public boolean evaluate(Facts facts) {
        NodeList k8sNodes = facts.get(getFactType().name());
        for (Node k8sNode : k8sNodes.getItems()) {
            String containerRuntimeVersion = k8sNode.getStatus().getNodeInfo().getContainerRuntimeVersion();
            logger.debug(getLabel("NAME_TITLE_TEXT_VALUE_FORMAT", k8sNode.getMetadata().getName(), getTitle(), containerRuntimeVersion));
            validateValue(containerRuntimeVersion, getFactType().getLabel(), k8sNode.getMetadata().getName());
        }
        // Findings come only from the validateValue calls. Returning false tells Easy Rules not to
        // run this rule's actions.
        return false;
    }

    @Override
    protected String getSimpleLabel() {
        return "container_runtime_version";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }

    @Override
    protected String getTitle() {
        return "Container runtime version";
    }

    @Override
    protected String getPattern() {
        return "^docker://(\\d+\\.)?(\\d+\\.)?(\\*|\\d+)$";
    }

    @Override
    public String getName() {
        return "infrastructure/node/container runtime version rule";
    }

    @Override
    public String getDescription() {
        return "container runtime version rule";
    }

    @Override
    protected K8sFactType getFactType() {
        return K8sFactType.NODES;
    }
}
