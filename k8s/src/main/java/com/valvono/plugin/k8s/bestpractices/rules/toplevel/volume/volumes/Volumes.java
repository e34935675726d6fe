/*
 * Groups the volume rules under the optional "volumes" label, and its single entry is the
 * host-volume rule.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.volume.volumes;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateObject;

public class Volumes extends TemplateObject {

    public Volumes(TemplateEntry parent) {
        super(parent);
    }

    @Override
    protected TemplateEntry[] getEntries() {
        return entries;
    }

    /**
     * Java runs this instance field initializer right after the superclass constructor, so each
     * Volumes object builds its own rule with itself as parent.
     */
    private TemplateEntry[] entries = {
            new AllowHostVolumesRule(this)
    };

    @Override
    protected String getSimpleLabel() {
        return "volumes";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }
}
