/*
 * String result codes that SaltStackTask puts in each WorkflowTaskResult, one per kind of outcome.
 */
package com.valvono.plugin.saltstack.workflow;

public class SaltStackReturnCodes {
	public static final String RC_SUCCESS = "0";
	public static final String RC_CALL_FAILED = "10";
	public static final String RC_REMOTE_ERROR = "20";
	public static final String RC_PARSE_ERROR = "30";
	public static final String RC_CONNECTION_FAILED = "40";
}
