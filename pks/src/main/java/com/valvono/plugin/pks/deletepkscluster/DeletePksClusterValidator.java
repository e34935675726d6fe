/*
 * Checks the delete step's settings before it runs and returns a list of localized error messages,
 * which is empty when all checks pass. Each entry in keyInfo gives a data key, a display label,
 * length bounds, an optional regex and whether the field is required. validateField applies those
 * rules in turn and adds at most one message per field.
 */
package com.valvono.plugin.pks.deletepkscluster;

import com.valvono.workflow.plugin.StepPluginValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Validate the delete PKS Cluster Step details
 */
public class DeletePksClusterValidator extends StepPluginValidator {

    private static final String LBL_PKS_API_SERVER = "lblPksApiServer";
    private static final String LBL_CLUSTER_NAME = "lblClusterName";
    private final static String PKS_API_SERVER = "pks_api_server";
    private final static String CLUSTER_NAME = "cluster_name";
    /**
     * Matches a variable reference such as "#{clusterName}". Values containing one skip the length
     * and format checks, since their final value is known only after substitution.
     */
    protected static final Pattern VARIABLE_PATTERN = Pattern.compile("#\\{(.*?)\\}");
    private static final String I18N_STRING_LENGTH_ERROR = "stringLengthErrorMessage";
    private static final String I18N_IS_REQUIRED_ERROR = "isRequiredErrorMessage";
    private static final String I18N_INVALID_VALUE_ERROR = "invalidValueMessage";
    /**
     * Accepts 1 to 63 letters, digits and hyphens, provided the value is not all digits and does
     * not start or end with a hyphen. For example, "my-cluster" passes, while "123" and "-abc"
     * fail.
     */
    private static final String DNS_LABEL_REGEX = "^(?![0-9]+$)(?!-)[a-zA-Z0-9-]{1,63}(?<!-)$";

    private class ValidateKeyData {
        private String key;
        private String label;
        private int minLen;
        private int maxLen;
        private String regex;
        private boolean required;

        public ValidateKeyData(String key, String label, int minLen, int maxLen, String regex, boolean required) {
            this.key = key;
            this.label = label;
            this.minLen = minLen;
            this.maxLen = maxLen;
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

    /**
     * Array order sets the order of the error messages. The cluster name must be a DNS label of up
     * to 63 characters, while the API server may be any text of up to 255.
     */
    ValidateKeyData[] keyInfo = {
            new ValidateKeyData(CLUSTER_NAME, LBL_CLUSTER_NAME, 1, 63, DNS_LABEL_REGEX, true),
            new ValidateKeyData(PKS_API_SERVER, LBL_PKS_API_SERVER, 1, 255, null, true),
    };

    @Override
    public List<String> validate(Map<String, String> data) {
        List<String> errors = new ArrayList<>();
        for (ValidateKeyData info : keyInfo) {
            validateField(info.getValue(data), info.getRequired(), info.getMinLen(), info.getMaxLen(), info.getRegex(), info.getLabel(), errors);
        }
        return errors;
    }

    private void validateField(String value, boolean required, int minLen, int maxLen, String regex, String label, List<String> errors) {
        // Blank covers null, empty and whitespace-only values. An optional field left blank adds
        // no error and gets no further checks.
        if (StringUtils.isBlank(value)) {
            if (required) {
                errors.add(getLabel(I18N_IS_REQUIRED_ERROR, getLabel(label)));
            }
        } else if (!VARIABLE_PATTERN.matcher(value).find()) {
            // don't perform any validation when variables are involved
            if (value.length() < minLen || value.length() > maxLen) {
                // Length is checked before the regex, so a 64-character cluster name gets only
                // this message and no format error.
                errors.add(getLabel(I18N_STRING_LENGTH_ERROR, getLabel(label)));
            } else if (regex != null) {
                Pattern p = Pattern.compile(regex);
                if (!p.matcher(value).matches()) {
                    errors.add(getLabel(I18N_INVALID_VALUE_ERROR, value, getLabel(label)));
                }
            }
        }
    }
}
