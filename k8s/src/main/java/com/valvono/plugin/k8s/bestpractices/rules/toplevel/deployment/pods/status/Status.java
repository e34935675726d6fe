/*
 * Groups the pending-age, container-creating-age and crash-loop rules under the status label, with
 * each rule created with this object as its parent. getEntries hands back that fixed array, in
 * that order.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.deployment.pods.status;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateObject;

public class Status extends TemplateObject {
    private TemplateEntry[] entries = {
            new PodPendingAgeRule(this),
            new PodCreatingAgeRule(this),
            new PodCrashLoopBackoffRule(this)
    };

    public Status(TemplateEntry parent) {
        super(parent);
    }

    @Override
    protected TemplateEntry[] getEntries() {
        return this.entries;
    }

    @Override
    protected String getSimpleLabel() {
        return "status";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }
}
