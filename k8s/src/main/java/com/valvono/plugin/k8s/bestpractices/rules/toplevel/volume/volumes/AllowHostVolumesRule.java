/*
 * Checks every pod in the pods fact for volumes backed by a host path. Each such volume records a
 * failure naming the pod, volume and path. A pod with none records one plain execution entry
 * instead.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.volume.volumes;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateBooleanRule;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;

import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodList;
import io.fabric8.kubernetes.api.model.Volume;

import org.jeasy.rules.api.Facts;

public class AllowHostVolumesRule extends TemplateBooleanRule {

    private static final String POD_LABEL = getLabels().getLabel("POD_LABEL");

    public AllowHostVolumesRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public boolean evaluate(Facts facts) {
        // The PodList is looked up under the name of the PODS fact type, so the facts must hold it
        // under that key before evaluation.
        PodList podList = facts.get(getFactType().name());
        for (Pod pod : podList.getItems()) {
            // This flag is reset for each pod so that a host-path volume in one pod does not
            // suppress the pass entry for the next.
            boolean hostVolFound = false;
            for (Volume vol : pod.getSpec().getVolumes()) {
                if (vol.getHostPath() != null) {
                    this.addRuleExecutionFailure(getTitle(), POD_LABEL, pod.getMetadata().getName(), getLabel("POD_VOL_HOSTPATH", pod.getMetadata().getName(), vol.getName(), vol.getHostPath().getPath()));
                    hostVolFound = true;
                }
            }
            if (!hostVolFound) {
                this.addRuleExecution(getTitle(), POD_LABEL, pod.getMetadata().getName());
            }
        }
        // Outcomes are reported only through the recorded executions and failures, and the boolean
        // result is false for every input.
        return false;
    }

    @Override
    protected String getSimpleLabel() {
        return "allow_host_volumes";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }

    @Override
    protected String getTitle() {
        return "Allow host volumes";
    }

    @Override
    public String getName() {
        return "volumes/volume/allow host volumes rule";
    }

    @Override
    public String getDescription() {
        return "allow host volumes rule";
    }

    @Override
    protected TemplateEntry.K8sFactType getFactType() {
        return TemplateEntry.K8sFactType.PODS;
    }

}
