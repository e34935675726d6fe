/*
 * String result codes that PksUtils attaches to PKSValvonoException when a step fails.
 */
package com.valvono.plugin.pks;

public class PksStepReturnCodes {

    public static final String RC_SUCCESS = "0";
    public static final String RC_GENERAL_ERROR = "100";

    public static final String RC_UNAUTHORIZED = "1";
    public static final String RC_INVALID_KUBECONF = "2";
    public static final String RC_CREATE_CLUSTER_FAILED = "3";
    /**
     * Also used when status polling is interrupted or repeated 401 replies use up the re-login
     * retries.
     */
    public static final String RC_TIMEOUT_ERROR = "4";
    public static final String RC_DELETE_CLUSTER_FAILED = "5";

    // Non-Instantiable
    private PksStepReturnCodes() {
    }
}
