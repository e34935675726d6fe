/*
 * Groups the volume checks under the "volume_context" node. It has three child groups, Pv, Pvc and
 * Volumes, each built with this object as its parent. getEntries returns them in that fixed order.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.volume;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateObject;
import com.valvono.plugin.k8s.bestpractices.rules.toplevel.volume.pv.Pv;
import com.valvono.plugin.k8s.bestpractices.rules.toplevel.volume.pvc.Pvc;
import com.valvono.plugin.k8s.bestpractices.rules.toplevel.volume.volumes.Volumes;

public class VolumeContext extends TemplateObject {
    public VolumeContext(TemplateEntry parent) {
        super(parent);
    }

    @Override
    protected TemplateEntry[] getEntries() {
        return entries;
    }

    /**
     * Instance field initializers run after super(parent) returns, so each child is constructed
     * with a this that already has its own parent set.
     */
    private TemplateEntry[] entries = {
            new Pv(this),
            new Pvc(this),
            new Volumes(this)
    };

    @Override
    protected String getSimpleLabel() {
        return "volume_context";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }
}
