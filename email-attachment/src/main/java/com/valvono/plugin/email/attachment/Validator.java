package com.valvono.plugin.email.attachment;

import com.valvono.workflow.plugin.StepPluginValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;

/**
 * <p>The sole <code>StepPluginValidator</code> class for this plugin; where all the static validations are performed on the input data for the workflow step.  The input data for the workflow step is contained
 * in the parameter <code>data</code>.  If any static validation fails, an error message string should be added to the list returned.</p>
 *
 */
public class Validator extends StepPluginValidator implements Constants {
	private static final String I18N_MSG_IS_REQUIRED = "isRequiredErrorMessage";
	private static final String I18N_MSG_EMAIL_FORMAT_ERROR = "emailFormatErrorMessage";
	private static final String I18N_LABEL_TO = "lblTo";
	private static final String I18N_LABEL_SUBJECT = "lblSubject";
	private static final String I18N_LABEL_BODY = "lblBody";
	private static final String I18N_LABEL_ATTACHMENT = "lblAttachment";
	private static final String I18N_LABEL_ATTACHMENT_TYPE = "lblAttachmentType";
	private static final String EMAIL_SPLIT_DELIMITER = ";";

	/**
	 * <p>This is where the static validation takes places.  Be sure to include a list of error strings and return it.</p>
	 *
	 * @param data the input parameters of the plugin, again we are mostly concerned with the values associated with the <code>constants</code> defined in the {@link Constants}
	 * @return a list of error strings, or an empty list if there are no errors.
	 */
	public List<String> validate(Map<String, String> data) {
		List<String> errors = new ArrayList<String>();
		EmailValidator validator = EmailValidator.getInstance(false);

		//Verify to is valid (required, is valid e-mail)
		String to = data.get(KEY_TO);
		if (StringUtils.isBlank(to)) {
			errors.add(getLabel(I18N_MSG_IS_REQUIRED, getLabel(I18N_LABEL_TO)));
		} else if (!isVariableExpression(to)) {
			validateEmails(errors, validator, to);
		}

		//Verify CC is valid
		String cc = data.get(KEY_CC);
		if (StringUtils.isNotBlank(cc) && !isVariableExpression(cc)) {
			validateEmails(errors, validator, data.get(KEY_CC));
		}

		//Verify subject is valid (required)
		if (StringUtils.isBlank(data.get(KEY_SUBJECT))) {
			errors.add(getLabel(I18N_MSG_IS_REQUIRED, getLabel(I18N_LABEL_SUBJECT)));
		}

		//Verify body is valid (required)
		if (StringUtils.isBlank(data.get(KEY_BODY))) {
			errors.add(getLabel(I18N_MSG_IS_REQUIRED, getLabel(I18N_LABEL_BODY)));
		}

		//Verify that if an attachment is provided, a content type is provided.  Conversely, if a content type is defined, an attachment must be provided.
		if (StringUtils.isNotBlank(data.get(KEY_ATTACHMENT)) && StringUtils.isBlank(data.get(KEY_ATTACHMENT_TYPE))) {
			errors.add(getLabel(I18N_MSG_IS_REQUIRED, getLabel(I18N_LABEL_ATTACHMENT_TYPE)));
		} else if (StringUtils.isBlank(data.get(KEY_ATTACHMENT)) && StringUtils.isNotBlank(data.get(KEY_ATTACHMENT_TYPE))) {
			errors.add(getLabel(I18N_MSG_IS_REQUIRED, getLabel(I18N_LABEL_ATTACHMENT)));
		}


		return errors;
	}

	private void validateEmails(List<String> errors, EmailValidator validator, String toValidate) {
		String[] emails = toValidate.split(EMAIL_SPLIT_DELIMITER);
		for (String email : emails) {
			if (!validator.isValid(email.trim())) {
				errors.add(getLabel(I18N_MSG_EMAIL_FORMAT_ERROR, email));
			}
		}
	}
}
