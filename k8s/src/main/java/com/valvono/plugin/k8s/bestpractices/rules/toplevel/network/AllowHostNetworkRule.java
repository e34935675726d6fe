/*
 * Walks all pods in the PODS facts, skips the kube-system namespace and records one result for
 * each remaining pod. A pod whose spec asks for the host network gets a failure with a warning,
 * and any other pod gets a success. Both are recorded under the pod label and pod name through the
 * inherited execution methods.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.network;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateBooleanRule;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;

import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodList;

import org.jeasy.rules.api.Facts;

public class AllowHostNetworkRule extends TemplateBooleanRule {

    /**
     * Resolved once when the class loads and shared by every instance of this rule.
     */
    private static final String POD_LABEL = getLabels().getLabel("POD_LABEL");

    public AllowHostNetworkRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public boolean evaluate(Facts fs) {
        PodList podList = fs.get(K8sFactType.PODS.name());
        for (Pod pod : podList.getItems()){
            // kube-system pods are not checked
            if ("kube-system".equals(pod.getMetadata().getNamespace())) {
                continue;
            }
            // Comparing with Boolean.TRUE treats a null hostNetwork the same as false, so pods
            // that leave the field unset are recorded as passing.
            if (Boolean.TRUE.equals(pod.getSpec().getHostNetwork())) {
                addRuleExecutionFailure(getTitle(), POD_LABEL, pod.getMetadata().getName(), getLabel("HOST_NETWORK_WARNING_FORMAT", pod.getMetadata().getName()));
            } else {
                addRuleExecution(getTitle(), POD_LABEL, pod.getMetadata().getName());
            }
        }
        // false keeps the engine from running an action; results are recorded in the loop.
        return false;
    }

    @Override
    protected String getSimpleLabel() {
        return "allow_host_network";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }

    @Override
    protected String getTitle() {
        return "Allow host network";
    }

    @Override
    public String getName() {
        return "network/allow host network rule";
    }

    @Override
    public String getDescription() {
        return "allow host network rule" ;
    }

    @Override
    protected K8sFactType getFactType() {
        return K8sFactType.PODS;
    }
}
