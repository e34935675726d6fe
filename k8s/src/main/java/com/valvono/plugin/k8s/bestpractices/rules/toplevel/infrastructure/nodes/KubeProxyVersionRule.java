/*
 * Checks the kube-proxy version that each node reports, read from the NODES fact. For every node
 * it reads the value, logs it at debug level and calls validateValue with the node name as
 * subject. The label, title, pattern and fact type come from the overrides below.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.infrastructure.nodes;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateMinMaxTextRule;

import io.fabric8.kubernetes.api.model.Node;
import io.fabric8.kubernetes.api.model.NodeList;

import org.jeasy.rules.api.Facts;

public class KubeProxyVersionRule extends TemplateMinMaxTextRule {
    public KubeProxyVersionRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public boolean evaluate(Facts facts) {
        NodeList k8sNodes = facts.get(getFactType().name());
        for (Node k8sNode : k8sNodes.getItems()) {
            String kubeProxyVersion = k8sNode.getStatus().getNodeInfo().getKubeProxyVersion();
            logger.debug(getLabel("NAME_TITLE_TEXT_VALUE_FORMAT", k8sNode.getMetadata().getName(), getTitle(), kubeProxyVersion));
            validateValue(kubeProxyVersion, getFactType().getLabel(), k8sNode.getMetadata().getName());
        }
        // Every check happens through validateValue inside the loop. The false result keeps the
        // rules engine from running any action for this rule.
        return false;
    }

    @Override
    protected String getSimpleLabel() {
        return "kube_proxy_version";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }

    @Override
    protected String getTitle() {
        return "Kube proxy version";
    }

    @Override
    protected String getPattern() {
        // A leading v is required. v1.20.4, v1.20 and v1.* match, but 1.20.4 fails because it has
        // no v.
        return "^v(\\d+\\.)?(\\d+\\.)?(\\*|\\d+)$";
    }

    @Override
    public String getName() {
        return "infrastructure/node/kube proxy version rule";
    }

    @Override
    public String getDescription() {
        return "kube proxy version rule";
    }

    @Override
    protected K8sFactType getFactType() {
        return K8sFactType.NODES;
    }
}
