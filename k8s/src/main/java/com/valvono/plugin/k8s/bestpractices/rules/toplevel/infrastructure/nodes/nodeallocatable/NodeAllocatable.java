/*
 * Groups the allocatable cpu, memory and pods rules under the optional node_allocatable entry.
 * Each child gets this object as its parent and reads the NODES fact on its own.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.infrastructure.nodes.nodeallocatable;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateObject;

public class NodeAllocatable extends TemplateObject {
    public NodeAllocatable(TemplateEntry parent) {
        super(parent);
    }

    @Override
    protected TemplateEntry[] getEntries() {
        return entries;
    }

    private TemplateEntry[] entries = {
        new CpuRule(this),
        new MemoryRule(this),
        new PodsRule(this)
    };

    @Override
    protected String getSimpleLabel() {
        return "node_allocatable";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }
}
