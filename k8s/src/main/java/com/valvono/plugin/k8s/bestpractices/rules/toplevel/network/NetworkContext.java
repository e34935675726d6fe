/*
 * Groups the host network, host port and network policy rules under the network_context label and
 * returns them from getEntries.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.network;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateObject;

public class NetworkContext extends TemplateObject {

    public NetworkContext(TemplateEntry parent) {
        super(parent);
    }

    @Override
    protected TemplateEntry[] getEntries() {
        return entries;
    }

    /**
     * Each child receives this object as its parent, and getEntries returns them in this array
     * order.
     */
    private TemplateEntry[] entries = {
            new AllowHostNetworkRule(this),
            new AllowHostPortRule(this),
            new RequireNetworkPolicyRule(this)
    };


    @Override
    protected String getSimpleLabel() {
        return "network_context";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }
}
