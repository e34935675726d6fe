/*
 * Checks the kubelet version that each node reports, read from the NODES fact. Each node's value
 * is logged at debug level and passed to validateValue together with the node name. The overrides
 * give the label, title, pattern and fact type.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.infrastructure.nodes;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateMinMaxTextRule;

import io.fabric8.kubernetes.api.model.Node;
import io.fabric8.kubernetes.api.model.NodeList;

import org.jeasy.rules.api.Facts;

public class KubeletVersionRule extends TemplateMinMaxTextRule {
    public KubeletVersionRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public boolean evaluate(Facts facts) {
        NodeList k8sNodes = facts.get(getFactType().name());
        for (Node k8sNode : k8sNodes.getItems()) {
            String kubeletVersion = k8sNode.getStatus().getNodeInfo().getKubeletVersion();
            logger.debug(getLabel("NAME_TITLE_TEXT_VALUE_FORMAT", k8sNode.getMetadata().getName(), getTitle(), kubeletVersion));
            validateValue(kubeletVersion, getFactType().getLabel(), k8sNode.getMetadata().getName());
        }
        // The per-node validateValue calls carry the outcome. Returning false means the engine
        // never runs this rule's actions.
        return false;
    }

    @Override
    protected String getSimpleLabel() {
        return "kubelet_version";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }

    @Override
    protected String getTitle() {
        return "Kubelet version";
    }

    @Override
    protected String getPattern() {
        // The value must start with v and end on a number or a star. v1.21.2 matches, while
        // v1.21.2-rc.0 does not because nothing may follow the last part.
        return "^v(\\d+\\.)?(\\d+\\.)?(\\*|\\d+)$";
    }

    @Override
    public String getName() {
        return "infrastructure/node/kubelet version rule";
    }

    @Override
    public String getDescription() {
        return "kubelet version rule";
    }

    @Override
    protected K8sFactType getFactType() {
        return K8sFactType.NODES;
    }
}
