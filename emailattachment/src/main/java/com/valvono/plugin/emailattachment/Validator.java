/*
 * Checks the step's raw configuration and returns localized error messages, empty when valid. To
 * is required and a subject is required. To and Cc must hold semicolon-separated valid addresses
 * unless they are variable expressions. An attachment needs an attachment type.
 */
package com.valvono.plugin.emailattachment;

import com.valvono.workflow.plugin.StepPluginValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;

public class Validator extends StepPluginValidator implements Constants {
    @Override
    public List<String> validate(Map<String, String> data) {
        List<String> errors = new ArrayList<>();
        // Passing false rejects local addresses, so user@localhost fails.
        EmailValidator validator = EmailValidator.getInstance(false);
        String to = data.get(KEY_TO);
        if (StringUtils.isBlank(to)) {
            errors.add(getLabel("isRequiredErrorMessage", getLabel("lblTo")));
        } else if (!isVariableExpression(to)) {
            validateEmails(errors, validator, to);
        }

        String cc = data.get(KEY_CC);
        if (!StringUtils.isBlank(cc) && !isVariableExpression(cc)) {
            validateEmails(errors, validator, cc);
        }

        if (StringUtils.isBlank(data.get(KEY_SUBJECT))) {
            errors.add(getLabel("isRequiredErrorMessage", getLabel("lblSubject")));
        }

        if (StringUtils.isNotBlank(data.get(KEY_ATTACHMENT)) && StringUtils.isBlank(data.get(KEY_ATTACHMENT_TYPE))) {
            errors.add(getLabel("isRequiredErrorMessage", getLabel("lblAttachmentType")));
        }
        return errors;
    }

    protected void validateEmails(List<String> errors, EmailValidator validator, String toValidate) {
        for (String address : toValidate.split(";")) {
            if (!validator.isValid(address.trim())) {
                errors.add(getLabel("emailFormatErrorMessage", address));
            }
        }
    }
}
