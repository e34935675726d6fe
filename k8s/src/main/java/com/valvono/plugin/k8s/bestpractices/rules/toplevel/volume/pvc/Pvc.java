/*
 * Holds the persistent volume claim checks under the "pvc" node. It has two children,
 * AllowLostPvcRule and PvcPendingAgeRule, both parented to this object and returned from
 * getEntries in that order.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.volume.pvc;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateObject;

public class Pvc extends TemplateObject {
    public Pvc(TemplateEntry parent) {
        super(parent);
    }

    @Override
    protected TemplateEntry[] getEntries() {
        return entries;
    }

    private TemplateEntry[] entries = {
            new AllowLostPvcRule(this),
            new PvcPendingAgeRule(this)
    };

    @Override
    protected String getSimpleLabel() {
        return "pvc";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }
}
