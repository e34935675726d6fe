/*
 * Holds the step-data keys and label keys shared by the add-to-inventory Validator and
 * StepExecutor.
 */
package com.valvono.plugin.k8s.addtoinv;

public class Constants {
	/* Config Keys */
	public static final String KEY_SERVER = "server";
	/**
	 * Its value is either kubeconfig text or a path to a kubeconfig file.
	 */
	public static final String KEY_CONFIGURATION = "configuration";

	/* I18N Keys */
	public static final String I18N_SUCCESS_MESSAGE = "successMessage";
	/**
	 * These are keys passed to the label lookup to get localized messages, not the message text
	 * itself.
	 */
	public static final String I18N_NO_NAME_MESSAGE = "noNameMessage";
	public static final String I18N_NO_CONFIGURATION_MESSAGE = "noConfigMessage";
	public static final String I18N_UNABLE_TO_READ_MESSAGE = "unableToReadMessage";
	public static final String I18N_IS_REQUIRED_MESSAGE = "isRequiredErrorMessage";
	public static final String I18N_LABEL_SERVER = "lblServer";
	public static final String I18N_LABEL_CONFIGURATION = "lblConfiguration";

	/* Private constructor, we don't want people trying to instantiate this */
	private Constants() {
	}
}
