package com.valvono.plugin.k8s.bestpractices.rules.toplevel;

import com.valvono.plugin.k8s.bestpractices.K8sRuleResults;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateObject;
import com.valvono.plugin.k8s.bestpractices.rules.toplevel.deployment.Deployments;
import com.valvono.plugin.k8s.bestpractices.rules.toplevel.infrastructure.InfrastructureContext;
import com.valvono.plugin.k8s.bestpractices.rules.toplevel.network.NetworkContext;
import com.valvono.plugin.k8s.bestpractices.rules.toplevel.security.Security;
import com.valvono.plugin.k8s.bestpractices.rules.toplevel.volume.VolumeContext;

import java.util.HashSet;
import java.util.Set;

/**
 * The top level object represents the parent to all the other contexts within
 * the Templates
 *
 */
public class TopLevel extends TemplateObject {
    /**
     * Each entry gets this object as its parent. Field initializers run after super(results)
     * returns, so getEntries() yields null if it is called during the superclass constructor.
     */
    private TemplateEntry[] entries = {
            new NameRule(this),
            new VersionRule(this),
            new VcommanderVersionRule(this),
            new InfrastructureContext(this),
            new NetworkContext(this),
            new VolumeContext(this),
            new Security(this),
            new Deployments(this)
    };

    public TopLevel(K8sRuleResults results) {
        super(results);
    }

    @Override
    protected TemplateEntry[] getEntries() {
        return entries;
    }

    /**
     * Initialized after entries, so entry constructors run while this set is still null and must
     * not call enableFactCheck on this object.
     */
    private Set<K8sFactType> enabledFactChecks = new HashSet<>();

    /**
     * Enable a fact type
     * @param factType - the type of fact to enable evaluation of
     */
    @Override
    public void enableFactCheck(K8sFactType factType) {
        // Fact types are kept in a set, so several rules enabling the same type store it once.
        enabledFactChecks.add(factType);
    }

    /**
     * Get the enabled facts for this rule set
     * @return the enabled fact types
     */
    public Set<K8sFactType> getEnabledFactTypes() {
        // Returns the backing set itself, so changes made through the returned set show up here.
        return enabledFactChecks;
    }



    /**
     * The root object has no simple label of its own, so null is returned.
     */
    @Override
    protected String getSimpleLabel() {
        return null;
    }

    @Override
    protected boolean getRequired() {
        return true;
    }
}
