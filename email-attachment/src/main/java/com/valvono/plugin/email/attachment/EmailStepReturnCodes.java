package com.valvono.plugin.email.attachment;

public class EmailStepReturnCodes {

	public static final String RC_SUCCESS = "0";
	public static final String RC_ERROR_CREATING_ATTACHMENT = "1";
	public static final String RC_ERROR_SENDING_EMAIL = "2";

	/**
	 * Hides the constructor since this class is intended to be used statically
	 */
	private EmailStepReturnCodes() {
	}
}
