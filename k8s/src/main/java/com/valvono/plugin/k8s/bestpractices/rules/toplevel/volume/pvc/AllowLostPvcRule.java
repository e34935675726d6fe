/*
 * Flags persistent volume claims that are in the Lost phase. evaluate reads the
 * PersistentVolumeClaimList under the PERSISTENT_VOLUME_CLAIMS fact key. It records a failure with
 * a formatted warning for each Lost claim and a plain execution for every other claim. It returns
 * false, so no engine actions run.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.volume.pvc;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateBooleanRule;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;

import io.fabric8.kubernetes.api.model.PersistentVolumeClaim;
import io.fabric8.kubernetes.api.model.PersistentVolumeClaimList;

import org.jeasy.rules.api.Facts;

public class AllowLostPvcRule extends TemplateBooleanRule {
    private static final String PVC_LABEL = getLabels().getLabel("PERSISTENT_VOLUME_CLAIM_LABEL");

    public AllowLostPvcRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public boolean evaluate(Facts facts) {
        PersistentVolumeClaimList pvcList = facts.get(getFactType().name());
        for (PersistentVolumeClaim pvc : pvcList.getItems()) {
            // The comparison ignores case and puts the constant first, so a null phase does not
            // throw and that claim counts as a pass. "lost" and "LOST" both fail.
            if ("Lost".equalsIgnoreCase(pvc.getStatus().getPhase())) {
                addRuleExecutionFailure(getTitle(), PVC_LABEL, pvc.getMetadata().getName(), getLabel("PVC_LOST_WARNING_FORMAT", pvc.getMetadata().getName()));
            } else {
                addRuleExecution(getTitle(), PVC_LABEL, pvc.getMetadata().getName());
            }
        }
        return false;
    }

    @Override
    protected String getSimpleLabel() {
        return "allow_lost";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }

    @Override
    protected String getTitle() {
        return "Allow lost";
    }

    @Override
    public String getName() {
        return "volumes/pvc/allow lost rule";
    }

    @Override
    public String getDescription() {
        return "allow lost rule";
    }

    @Override
    protected K8sFactType getFactType() {
        return K8sFactType.PERSISTENT_VOLUME_CLAIMS;
    }
}
