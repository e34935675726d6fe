/*
 * Groups the CPU, memory and pod capacity rules under the node_capacity label and hands them to
 * the template through getEntries.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.infrastructure.nodes.nodecapacity;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateObject;

public class NodeCapacity extends TemplateObject {

    public NodeCapacity(TemplateEntry parent) {
        super(parent);
    }

    @Override
    protected TemplateEntry[] getEntries() {
        return entries;
    }


    /**
     * Each child gets this object as its parent, and getEntries returns them in the order CPU,
     * memory, pods.
     */
    private TemplateEntry[] entries = {
            new CpuRule(this),
            new MemoryRule(this),
            new PodsRule(this)
    };

    @Override
    protected String getSimpleLabel() {
        return "node_capacity";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }
}
