/*
 * Groups the deployment-related rule entries under the optional deployment_context key of a
 * template. It passes itself as the parent to each child entry, which includes single rules and
 * the nested Pods object.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.deployment;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateObject;
import com.valvono.plugin.k8s.bestpractices.rules.toplevel.deployment.pods.Pods;

/**
 * The top level for deployments
 */
public class Deployments extends TemplateObject {

    public Deployments(TemplateEntry parent) {
        super(parent);
    }

    @Override
    protected TemplateEntry[] getEntries() {
        return entries;
    }
    /**
     * Six entries, listed in this order: four boolean rules, the Pods object, and the API version
     * rule last.
     */
    private TemplateEntry[] entries = {
            new AllowDefaultNamespaceRule(this),
            new AllowUnavailableReplicasRule(this),
            new Pods(this),
            new RequireNamespaceResourceQuotaRule(this),
            new AllowUnboundResources(this),
            new RequireLatestApiVersionRule(this)

    };

    @Override
    protected String getSimpleLabel() {
        return "deployment_context";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }
}
