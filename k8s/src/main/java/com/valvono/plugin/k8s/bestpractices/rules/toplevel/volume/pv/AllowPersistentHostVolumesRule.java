/*
 * Reports each persistent volume backed by a host path. evaluate reads the PersistentVolumeList
 * stored under the PERSISTENT_VOLUMES fact key. A volume whose spec sets hostPath gets a failure
 * carrying its name and path, and every other volume gets a plain execution. It returns false, so
 * the rules engine runs no actions for it.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.volume.pv;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateBooleanRule;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;

import io.fabric8.kubernetes.api.model.PersistentVolume;
import io.fabric8.kubernetes.api.model.PersistentVolumeList;

import org.jeasy.rules.api.Facts;

public class AllowPersistentHostVolumesRule extends TemplateBooleanRule {
    /**
     * Resolved once at class load and shared by every result this rule records.
     */
    private static final String PV_LABEL = getLabels().getLabel("PERSISTENT_VOLUME_LABEL");

    public AllowPersistentHostVolumesRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public boolean evaluate(Facts facts) {
        // The fact key is the enum constant's name, here "PERSISTENT_VOLUMES".
        PersistentVolumeList volList = facts.get(getFactType().name());
        for (PersistentVolume vol : volList.getItems()) {
            // A volume of any other type leaves hostPath null and counts as a pass.
            if (vol.getSpec().getHostPath() != null) {
                addRuleExecutionFailure(getTitle(), PV_LABEL, vol.getMetadata().getName(), getLabel("PV_HOSTPATH", vol.getMetadata().getName(),
                        vol.getSpec().getHostPath().getPath()));
            } else {
                addRuleExecution(getTitle(), PV_LABEL, vol.getMetadata().getName());
            }
        }
        return false;
    }

    @Override
    protected String getSimpleLabel() {
        return "allow_persistent_host_volumes";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }

    @Override
    protected String getTitle() {
        return "Allow persistent host volumes";
    }

    @Override
    public String getName() {
        return "volumes/pv/allow persistent host volumes rule";
    }

    @Override
    public String getDescription() {
        return "allow persistent host volumes rule";
    }

    @Override
    protected K8sFactType getFactType() {
        return K8sFactType.PERSISTENT_VOLUMES;
    }
}
