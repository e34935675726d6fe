/*
 * Groups the node checks under the optional nodes entry: three version rules plus the allocatable
 * and capacity groups.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.infrastructure.nodes;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateObject;
import com.valvono.plugin.k8s.bestpractices.rules.toplevel.infrastructure.nodes.nodeallocatable.NodeAllocatable;
import com.valvono.plugin.k8s.bestpractices.rules.toplevel.infrastructure.nodes.nodecapacity.NodeCapacity;

public class Nodes extends TemplateObject {
    public Nodes(TemplateEntry parent) {
        super(parent);
    }

    @Override
    protected TemplateEntry[] getEntries() {
        return entries;
    }

    /**
     * Field initializers run after super(parent) returns, so each child gets this object as its
     * parent once the superclass constructor has finished.
     */
    private TemplateEntry[] entries = {
        new ContainerRuntimeVersionRule(this),
        new KubeProxyVersionRule(this),
        new KubeletVersionRule(this),
        new NodeAllocatable(this),
        new NodeCapacity(this)
    };

    @Override
    protected String getSimpleLabel() {
        return "nodes";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }
}
