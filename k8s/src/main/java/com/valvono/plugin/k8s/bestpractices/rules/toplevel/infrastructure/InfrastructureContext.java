/*
 * Root group for the infrastructure rules. It holds the container, pod and node count rules for
 * the cluster, the pods-per-node rule and the nested Nodes group, each created with this context
 * as parent.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.infrastructure;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateObject;
import com.valvono.plugin.k8s.bestpractices.rules.toplevel.infrastructure.nodes.Nodes;

/**
 * Root context for infrastructure rules
 *
 */
public class InfrastructureContext extends TemplateObject {
    /**
     * Nodes is a group rather than a single rule, so this array mixes leaf rules and a nested
     * object.
     */
    private TemplateEntry[] entries = {
            new ContainersPerClusterRule(this),
            new PodsPerClusterRule(this),
            new PodsPerNodeRule(this),
            new NodesPerClusterRule(this),
            new Nodes(this)
    };

    public InfrastructureContext(TemplateEntry parent) {
        super(parent);
    }

    @Override
    protected TemplateEntry[] getEntries() {
        return this.entries;
    }

    @Override
    protected String getSimpleLabel() {
        return "infrastructure_context";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }
}
