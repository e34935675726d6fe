/*
 * Defines the string return codes that Kubernetes steps report, grouped by numeric range. Code "0"
 * is success and "100" is the general error; the best-practices task uses both, together with the
 * rules-file codes "50" and "51".
 */
package com.valvono.plugin.k8s;

public class K8sStepReturnCodes {
	/* Private constructor, we don't want people trying to instantiate this */
	private K8sStepReturnCodes() {
	}

	public static final String RC_SUCCESS = "0";
	public static final String RC_GENERAL_ERROR = "100";

	/**
	 * Codes 1 to 12 cover problems with resource actions, such as a bad namespace, bad YAML or
	 * manifest, client exceptions, and create, update or delete failures.
	 */
	public static final String RC_RESOURCE_ACTION_INVALID_NAMESPACE = "1";
	public static final String RC_RESOURCE_ACTION_INVALID_YAML = "2";
	public static final String RC_RESOURCE_ACTION_NAMESPACE_DOES_NOT_EXIST = "3";
	public static final String RC_RESOURCE_ACTION_INVALID_MANIFEST_NAMESPACE = "4";
	public static final String RC_RESOURCE_ACTION_YAML_CONVERSION = "5";
	public static final String RC_RESOURCE_ACTION_INVALID_MANIFEST = "6";
	public static final String RC_RESOURCE_ACTION_KUBE_JSON_EXCEPTION = "7";
	public static final String RC_RESOURCE_ACTION_KUBE_EXCEPTION = "8";
	public static final String RC_RESOURCE_ACTION_CREATE_FAILURE = "9";
	public static final String RC_RESOURCE_ACTION_UPDATE_FAILURE = "10";
	public static final String RC_RESOURCE_ACTION_DELETE_FAILURE = "11";
	public static final String RC_RESOURCE_ACTION_INVALID_TYPE = "12";

	/**
	 * Codes 50 and 51 are set apart for rules-file problems: 50 when the file can't be read, 51
	 * when it holds no usable rules.
	 */
	public static final String RC_RULES_FILE_UNABLE_TO_READ = "50";
	public static final String RC_INVALID_RULES_FILE = "51";

}
