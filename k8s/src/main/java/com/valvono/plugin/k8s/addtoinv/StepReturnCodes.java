package com.valvono.plugin.k8s.addtoinv;

/**
 * Codes for the add-to-inventory step. "2" means the configuration named a file that could not be
 * read.
 */
public class StepReturnCodes {

	public static final String RC_SUCCESS = "0";
	public static final String RC_GENERAL_ERROR = "100";

	/* Private constructor, we don't want people trying to instantiate this */
	private StepReturnCodes() {
	}

	public static final String RC_NAME_REQUIRED = "1";

	public static final String RC_INVALID_KUBECONF = "2";
	public static final String RC_KUBECONF_REQUIRED = "3";
}
