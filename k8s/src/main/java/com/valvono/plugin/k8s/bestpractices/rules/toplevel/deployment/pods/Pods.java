/*
 * Groups the pod rules and the pod status entries under the "pods" key, handing the entries array
 * to TemplateObject through getEntries.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.deployment.pods;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateObject;
import com.valvono.plugin.k8s.bestpractices.rules.toplevel.deployment.pods.status.Status;

public class Pods extends TemplateObject {
	
	public Pods(TemplateEntry parent) {
		super(parent);
	}
	
	/* (non-Javadoc)
	 * @see com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateObject#getEntries()
	 */
	@Override
	protected TemplateEntry[] getEntries() {
		return entries;
	}

	/**
	 * Instance initializers run after super(parent) returns, so this array is null until then.
	 * Each child is built with this object as its parent.
	 */
	private TemplateEntry[]	entries	= new TemplateEntry[] {
			new AllowLatestImageTagRule(this),
			new AllowNakedPodsRule(this),
			new RequireComplexLabelsRule(this),
			new PodPullPolicyRule(this),
			new Status(this) };
	
	/* (non-Javadoc)
	 * @see com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry#getSimpleLabel()
	 */
	@Override
	protected String getSimpleLabel() {
		return "pods";
	}
	
	/* (non-Javadoc)
	 * @see com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry#getRequired()
	 */
	@Override
	protected boolean getRequired() {
		// Returning false marks the "pods" entry as optional.
		return false;
	}
	
}
