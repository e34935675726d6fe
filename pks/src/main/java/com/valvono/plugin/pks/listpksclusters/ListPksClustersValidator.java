package com.valvono.plugin.pks.listpksclusters;

import com.valvono.workflow.plugin.StepPluginValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ListPksClustersValidator extends StepPluginValidator {
	/**
	 * Matches #{...} placeholders. Values containing one skip the length and regex checks, because
	 * they are only known after variable substitution.
	 */
	protected static final Pattern VARIABLE_PATTERN = Pattern.compile("#\\{(.*?)\\}");
	private static final String I18N_STRING_LENGTH_ERROR = "stringLengthErrorMessage";
	private static final String I18N_IS_REQUIRED_ERROR = "isRequiredErrorMessage";
	private static final String I18N_INVALID_VALUE_ERROR = "invalidValueMessage";

	// DNS label: 1-63 letters, digits or hyphens, not all digits, no leading or trailing hyphen
	private static final String DNS_LABEL_REGEX = "^(?![0-9]+$)(?!-)[a-zA-Z0-9-]{1,63}(?<!-)$";

	private class ValidateKeyData {
		private String key;
		private String label;
		private int minLen;
		private int maxLen;
		private String regex;
		private boolean required;

		public ValidateKeyData(String key, String label, int min, int max, String regex, boolean required) {
			this.key = key;
			this.label = label;
			this.minLen = min;
			this.maxLen = max;
			this.regex = regex;
			this.required = required;
		}

		public String getValue(Map<String, String> data) {
			return data.get(key);
		}

		public String getLabel() {
			return label;
		}

		public int getMinLen() {
			return minLen;
		}

		public int getMaxLen() {
			return maxLen;
		}

		public String getRegex() {
			return regex;
		}

		public boolean getRequired() {
			return required;
		}
	}

	// Can be used to support additional parameters
	// If regex is null then regex is not evaluated
	ValidateKeyData keyInfo[] = new ValidateKeyData[]{
			new ValidateKeyData("cluster_name", "lblClusterName", 1, 63, DNS_LABEL_REGEX, false),
			new ValidateKeyData("pks_api_server", "lblPksApiServer", 1, 255, null, true)
	};

	/**
	 * Validates the parameters of this step.
	 *
	 * @param data key value pairs of parameters to be set for this step
	 * @return list of error strings which can be empty
	 */
	@Override
	public List<String> validate(Map<String, String> data) {
		List<String> retvals = new ArrayList<String>();

		for (ValidateKeyData info : keyInfo) {
			// Every entry is checked and all errors are collected, so one call reports every bad
			// field.
			validateField(info.getValue(data), info.getRequired(), info.getMinLen(), info.getMaxLen(), info.getRegex(), info.getLabel(), retvals);
		}
		return retvals;
	}

	/**
	 * Validates the supplied field to meet basic standards and add error messages to the supplied list
	 *
	 * @param value    value to check
	 * @param required if the field is required
	 * @param min      minimum field length
	 * @param max      maximum field length
	 * @param regex    a optional regex to validate against if null, no regex is evaluated
	 * @param label    the label of the field
	 * @param errors   the list to add errors to if they occur
	 */
	private void validateField(String value, boolean required, int min, int max, String regex, String label, List<String> errors) {
		final String fieldName = this.getLabel(label);
		// Blank values (null, empty or whitespace only) are an error only for required fields.
		// Otherwise they pass with no further checks, so an empty cluster name is valid.
		if (StringUtils.isBlank(value)) {
			if (required)
				errors.add(this.getLabel(I18N_IS_REQUIRED_ERROR, fieldName));
		} else {
			if (!VARIABLE_PATTERN.matcher(value).find()) {
				// The regex runs only if the length check passes, so a field gets at most one
				// error. For example, a 64-character cluster name reports a length error, not an
				// invalid value.
				if (value.length() < min || value.length() > max) {
					errors.add(this.getLabel(I18N_STRING_LENGTH_ERROR, fieldName));
				} else if (regex != null) {
					// matches() requires the whole value to fit. For example, "my-cluster" passes,
					// while "-cluster" and "123" fail.
					if (!Pattern.compile(regex).matcher(value).matches()) {
						errors.add(this.getLabel(I18N_INVALID_VALUE_ERROR, value, fieldName));
					}
				}
			}
		}
	}
}
