/*
 * Requires every container in every pod to use the image pull policy given by this rule's text
 * setting. initialize reads the node, and only for a non-blank value does it register the rule and
 * enable the PODS facts. evaluate compares each container's imagePullPolicy with the setting and
 * records one failure per mismatching container. A pod whose containers all match gets one pass.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.deployment.pods;

import com.valvono.events.model.ValvonoException;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateTextRule;
import com.fasterxml.jackson.databind.JsonNode;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodList;

import org.apache.commons.lang3.StringUtils;
import org.jeasy.rules.api.Facts;
import org.jeasy.rules.api.Rules;

public class PodPullPolicyRule extends TemplateTextRule {

	private static final String 	POD_LABEL 	= getLabels().getLabel("POD_LABEL");
	
	public PodPullPolicyRule(TemplateEntry parent) {
		super(parent);
	}

	/* (non-Javadoc)
	 * @see com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateTextRule#initialize(com.fasterxml.jackson.databind.JsonNode, org.jeasy.rules.api.Rules)
	 */
	@Override
	public void initialize(JsonNode jnode, Rules rules)
			throws ValvonoException {
		processNode(jnode);
		
		// StringUtils.isNotBlank treats null, empty and whitespace-only values as blank, so any of
		// them leaves the rule unregistered and never evaluated.
		if(StringUtils.isNotBlank(getValue()))
		{
			rules.register(this);
			enableFactCheck(getFactType());
		}

	}

	/* (non-Javadoc)
	 * @see org.jeasy.rules.api.Rule#evaluate(org.jeasy.rules.api.Facts)
	 */
	@Override
	public boolean evaluate(Facts facts) {

		PodList	podList	= facts.get(getFactType().name());
		
		for(Pod pod : podList.getItems())
		{
			boolean	failure	= false;
			// The comparison is exact and case-sensitive, and a container with a null policy
			// counts as a mismatch. For example, with the setting "Always", a container set to
			// "IfNotPresent" fails, and the message names the pod, the container and
			// "IfNotPresent".
			for(Container c : pod.getSpec().getContainers())
				if(!getValue().equals(c.getImagePullPolicy()))
				{
					addRuleExecutionFailure(getTitle(), POD_LABEL, pod.getMetadata().getName(), 
							getLabel("IMAGE_PULL_WARNING", pod.getMetadata().getName(), c.getName(), c.getImagePullPolicy()));
					failure	= true;
				}
			
			// The pass is recorded only when no container in this pod mismatched; one bad
			// container among several still withholds it.
			if(!failure)
				addRuleExecution(getTitle(), POD_LABEL, pod.getMetadata().getName());
				
		}
		
		return false;
	}

	/* (non-Javadoc)
	 * @see com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry#getSimpleLabel()
	 */
	@Override
	protected String getSimpleLabel() {
		return "pull_policy";
	}

	/* (non-Javadoc)
	 * @see com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry#getRequired()
	 */
	@Override
	protected boolean getRequired() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry#getTitle()
	 */
	@Override
	protected String getTitle() {
		return "Pull policy";
	}

	/* (non-Javadoc)
	 * @see org.jeasy.rules.api.Rule#getName()
	 */
	@Override
	public String getName() {
		return "deployment/pods/pull policy rule";
	}

	/* (non-Javadoc)
	 * @see org.jeasy.rules.api.Rule#getDescription()
	 */
	@Override
	public String getDescription() {
		return "pull policy rule";
	}

	@Override
	protected K8sFactType getFactType()
	{
		return K8sFactType.PODS;
	}
}
