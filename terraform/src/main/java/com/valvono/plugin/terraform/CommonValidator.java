/*
 * Validates terraform step data, adding one localised error for a blank host and one for a blank
 * configuration. An empty list means the data is valid.
 */
package com.valvono.plugin.terraform;

import com.valvono.workflow.plugin.StepPluginValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Common validator for all the terraform plugins
 */
public class CommonValidator extends StepPluginValidator implements Constants {

    @Override
    public List<String> validate(Map<String, String> data) {
        List<String> errors = new ArrayList<String>();

        if (StringUtils.isBlank(data.get(KEY_TERRAFORM_HOST))) {
            errors.add(getLabel("isRequiredErrorMessage", getLabel("lblTerraformHost")));
        }

        // Required here even though the task itself would just skip the upload when the
        // configuration is blank.
        if (StringUtils.isBlank(data.get(KEY_CONFIGURATION))) {
            errors.add(getLabel("isRequiredErrorMessage", getLabel("lblConfiguration")));
        }

        return errors;
    }
}
