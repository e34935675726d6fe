/*
 * Groups the pod security checks under the "security_context" node. It holds a single child, a
 * RequirePodSecurityContextRule parented to this object, and hands it out through getEntries.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.security;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateObject;

public class Security extends TemplateObject {
    public Security(TemplateEntry parent) {
        super(parent);
    }

    @Override
    protected TemplateEntry[] getEntries() {
        return entries;
    }

    private TemplateEntry[] entries = {
            new RequirePodSecurityContextRule(this)
    };

    @Override
    protected String getSimpleLabel() {
        return "security_context";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }
}
