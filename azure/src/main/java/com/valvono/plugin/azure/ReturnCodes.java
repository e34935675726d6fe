package com.valvono.plugin.azure;

/**
 * Interface containing the error codes.
 */
public interface ReturnCodes {
	
	/**
	 * Sent back as the task result's code string; success uses "0".
	 */
	public static int GENERAL_ERROR = 100;
	public static int AZURE_OAUTH = 1;
	public static int BUILD_KUBECONFIG = 2;
}
