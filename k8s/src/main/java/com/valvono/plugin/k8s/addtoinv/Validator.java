/*
 * Checks step data before it runs. It returns one "is required" message for each blank server or
 * configuration field.
 */
package com.valvono.plugin.k8s.addtoinv;

import com.valvono.workflow.plugin.StepPluginValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Validator extends StepPluginValidator {
	@Override
	public List<String> validate(Map<String, String> data) {
		List<String> errors = new ArrayList<>();

		// Both checks always run, so a form missing both fields gets two errors. isBlank also
		// treats a missing key (null) as blank.
		if (StringUtils.isBlank(data.get(Constants.KEY_SERVER))) {
			errors.add(getLabel(Constants.I18N_IS_REQUIRED_MESSAGE, getLabel(Constants.I18N_LABEL_SERVER)));
		}

		if (StringUtils.isBlank(data.get(Constants.KEY_CONFIGURATION))) {
			errors.add(getLabel(Constants.I18N_IS_REQUIRED_MESSAGE, getLabel(Constants.I18N_LABEL_CONFIGURATION)));
		}
		return errors;
	}

}
