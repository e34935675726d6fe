/*
 * Holds the persistent volume checks under the "pv" node. Its only entry is an
 * AllowPersistentHostVolumesRule created with this object as parent and returned by getEntries.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.volume.pv;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateObject;

public class Pv extends TemplateObject {
    public Pv(TemplateEntry parent) {
        super(parent);
    }

    @Override
    protected TemplateEntry[] getEntries() {
        return entries;
    }

    private TemplateEntry[] entries = {
            new AllowPersistentHostVolumesRule(this)
    };

    @Override
    protected String getSimpleLabel() {
        return "pv";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }
}
