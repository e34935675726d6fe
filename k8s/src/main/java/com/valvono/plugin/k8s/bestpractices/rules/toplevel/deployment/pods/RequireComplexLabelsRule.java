/*
 * Fails pods that carry fewer than minimumLabels labels, which is set to 3. initialize reads the
 * boolean setting, and only when it is true does it register the rule and enable the PODS facts.
 * evaluate logs each pod's labels at debug level, compares their count with the minimum and
 * records a pass or a failure for each pod, then returns false.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.deployment.pods;

import com.valvono.events.model.ValvonoException;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateBooleanRule;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.fasterxml.jackson.databind.JsonNode;

import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodList;

import java.util.HashMap;
import java.util.Map;

import org.jeasy.rules.api.Facts;
import org.jeasy.rules.api.Rules;

public class RequireComplexLabelsRule extends TemplateBooleanRule {
    private static String POD_LABEL = getLabels().getLabel("POD_LABEL");

	public RequireComplexLabelsRule(TemplateEntry parent) {
		super(parent);
	}

	@Override
	public void initialize(JsonNode jnode, Rules rules) throws ValvonoException {
		processNode(jnode);
		if (getValue()) {
			rules.register(this);
			enableFactCheck(getFactType());
		}
	}

	/* (non-Javadoc)
	 * @see org.jeasy.rules.api.Rule#evaluate(org.jeasy.rules.api.Facts)
	 */
	@Override
	public boolean evaluate(Facts facts) {
		PodList k8sPods = facts.get(getFactType().name());
		
		for(Pod k8sPod : k8sPods.getItems())
		{
			Map<String, String>	labels		= k8sPod.getMetadata().getLabels();
			// A pod with no labels map is treated as having zero labels, so it always fails.
			if( labels == null )
				labels = new HashMap<String, String>();

			// This string is built for every pod, whatever the log level, and is used only in the
			// debug line.
			StringBuilder sb = new StringBuilder();
			for ( Map.Entry<String, String> entry : labels.entrySet()) 
				sb.append(getLabel("LABEL_ENTRY_FORMAT",entry.getKey(), entry.getValue()));
			logger.debug(getLabel("POD_LABEL_LIST", k8sPod.getMetadata().getName(), sb));

			// For example, a pod labelled only app and tier has 2, which is below 3, so it fails
			// with 2 and 3 in the message; a pod with exactly 3 labels passes.
			if( labels.size() < minimumLabels )
			{
				addRuleExecutionFailure(getTitle(), POD_LABEL, k8sPod.getMetadata().getName(), 
						getLabel("POD_MINIMUM_LABELS_WARNING", k8sPod.getMetadata().getName(), labels.size(), minimumLabels)
						);
			}else
				addRuleExecution(getTitle(), POD_LABEL, k8sPod.getMetadata().getName());
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry#getSimpleLabel()
	 */
	@Override
	protected String getSimpleLabel() {
		return "require_complex_labels";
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
		return "Require complex labels for pods";
	}

	/* (non-Javadoc)
	 * @see org.jeasy.rules.api.Rule#getName()
	 */
	@Override
	public String getName() {
		return "deployment/pods/require complex labels for pods rule";
	}

	/* (non-Javadoc)
	 * @see org.jeasy.rules.api.Rule#getDescription()
	 */
	@Override
	public String getDescription() {
		return "require complex labels for pods rule";
	}

	// minimum number of labels a pod must carry to pass this rule
	private static int minimumLabels = 3;
	
	@Override
	protected K8sFactType getFactType()
	{
		// PODS is the type both initialize and evaluate go through, so changing it would change
		// which fact list is enabled and read.
		return K8sFactType.PODS;
	}

}
