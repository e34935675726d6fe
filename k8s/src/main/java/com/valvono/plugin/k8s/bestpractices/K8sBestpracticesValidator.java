/*
 * Accepts any step data. validate always returns an empty list, so nothing is checked before
 * execution.
 */
package com.valvono.plugin.k8s.bestpractices;

import com.valvono.workflow.plugin.StepPluginValidator;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class K8sBestpracticesValidator extends StepPluginValidator {

	@Override
	public List<String> validate(Map<String, String> data) {
		return Collections.emptyList();
	}

}
