/*
 * Checks every pod outside kube-system for container ports that set a host port. It records one
 * failure for each such port and a single success for a pod that has none. The hostPortUsed flag
 * carries the inner loops' findings to that final success decision.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.network;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateBooleanRule;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ContainerPort;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodList;

import org.jeasy.rules.api.Facts;

public class AllowHostPortRule extends TemplateBooleanRule {

    private static final String POD_LABEL = getLabels().getLabel("POD_LABEL");

    public AllowHostPortRule(TemplateEntry parent) {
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

            // Reset for each pod so that one pod's host ports do not suppress another pod's
            // success entry.
            boolean hostPortUsed = false;
            for (Container container : pod.getSpec().getContainers()){
                for (ContainerPort cp : container.getPorts()){
                    // Any non-null host port counts here, whatever its number.
                    if (cp.getHostPort() != null) {
                        // A pod with two containers that each expose one host port gets two
                        // failures, each naming its container and port, and no success entry.
                        addRuleExecutionFailure(getTitle(), POD_LABEL, pod.getMetadata().getName(), getLabel("HOST_PORT_WARNING_FORMAT", container.getName(), pod.getMetadata().getName(), cp.getHostPort()));
                        hostPortUsed = true;
                    }
                }
            }

            if (!hostPortUsed) {
                addRuleExecution(getTitle(), POD_LABEL, pod.getMetadata().getName());
            }
        }
        // false keeps the engine from running an action; results are recorded per pod above.
        return false;
    }

    @Override
    protected String getSimpleLabel() {
        return "allow_host_port";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }

    @Override
    protected String getTitle() {
        return "Allow host port";
    }

    @Override
    public String getName() {
        return "network/allow host port rule";
    }

    @Override
    public String getDescription() {
        return "allow host port rule" ;
    }

    @Override
    protected K8sFactType getFactType() {
        return K8sFactType.PODS;
    }
}
