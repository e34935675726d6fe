/*
 * Flags pods whose containers use an image reference containing ":latest". For each pod in the
 * PODS fact, every offending container gets its own failure, and a pod with no such container gets
 * a single pass. Registration and fact enabling come from the inherited initialize, since this
 * class does not override it.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.deployment.pods;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateBooleanRule;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodList;

import org.jeasy.rules.api.Facts;

public class AllowLatestImageTagRule extends TemplateBooleanRule {
    private static String 	POD_LABEL 	= getLabels().getLabel("POD_LABEL");

	public AllowLatestImageTagRule(TemplateEntry parent) {
		super(parent);
	}

	/* (non-Javadoc)
	 * @see org.jeasy.rules.api.Rule#evaluate(org.jeasy.rules.api.Facts)
	 */
	@Override
	public boolean evaluate(Facts facts) {
		PodList k8sPods = facts.get(getFactType().name());
		
		for(Pod k8sPod : k8sPods.getItems())
		{
			boolean		latestTagFound	= false;
			// The test is a plain substring check, so "nginx:latest-alpine" is flagged as well,
			// while an image with no tag at all, such as "nginx", is not.
			for(Container c : k8sPod.getSpec().getContainers())
				if(c.getImage().contains(":latest"))
				{
					addRuleExecutionFailure(getTitle(), POD_LABEL, k8sPod.getMetadata().getName(), 
							getLabel("LATEST_TAG_WARNING", k8sPod.getMetadata().getName(), c.getName(), c.getImage())
							);
					// Because of this flag, a pod with two ":latest" containers records two
					// failures and no pass.
					latestTagFound	= true;
				}
			if(!latestTagFound)
				addRuleExecution(getTitle(), POD_LABEL, k8sPod.getMetadata().getName());
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry#getSimpleLabel()
	 */
	@Override
	protected String getSimpleLabel() {
		return "allow_latest_image_tag";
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
		return "Allow latest image tag";
	}

	/* (non-Javadoc)
	 * @see org.jeasy.rules.api.Rule#getName()
	 */
	@Override
	public String getName() {
		return "deployment/pods/allow latest image tag rule";
	}

	/* (non-Javadoc)
	 * @see org.jeasy.rules.api.Rule#getDescription()
	 */
	@Override
	public String getDescription() {
		return "allow latest image tag rule";
	}

	@Override
	protected K8sFactType getFactType()
	{
		return K8sFactType.PODS;
	}

}
