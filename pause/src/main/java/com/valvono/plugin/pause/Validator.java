package com.valvono.plugin.pause;

import com.valvono.workflow.plugin.StepPluginValidator;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for validating the entered data of the Plugin.
 */
public class Validator extends StepPluginValidator {

	@Override
	public List<String> validate(Map<String, String> params) {
		// No parameter is checked, so every map, empty included, validates without errors.
		return Collections.<String>emptyList();
	}
}
