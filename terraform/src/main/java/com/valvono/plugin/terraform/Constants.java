/*
 * Shared keys for step data, result error codes, defaults and tag names, used by the terraform
 * executor, task, UI backing and validator.
 */
package com.valvono.plugin.terraform;

public interface Constants {

    String LOGGER_NAME = "wfplugins.terraform";

    String KEY_TERRAFORM_HOST = "terraform_host";
    String KEY_VARS = "variables";
    String KEY_CONFIGURATION = "configuration";
    String KEY_DIRECTORY = "directory";
    String KEY_PLAN_ID = "plan_id";
    String KEY_TERRAFORM_BINARY = "terraform_binary";
    String KEY_TIMEOUT = "timeout";
    String KEY_METADATA = "inject_metadata";

    /**
     * Set only on results built locally when a stage fails or a remote call throws; results
     * returned by the host keep their own code.
     */
    int ERROR_TAGS_PARSE = 101;
    int ERROR_TAGS = 102;
    int ERROR_CREATE_WORKING_DIR = 103;
    int ERROR_INIT = 104;
    int ERROR_APPLY = 105;
    int ERROR_PLAN = 106;
    int ERROR_CREATE_FILE = 107;
    int ERROR_DESTROY = 108;

    int DEFAULT_TIMEOUT = 300;
    String DEFAULT_BINARY = "terraform";
    String DEFAULT_DIRECTORY = "/tmp/valvono-terraform";
    /**
     * An expression that the executor's variable substitution resolves before the working
     * directory is built.
     */
    String DEFAULT_PLAN_ID = "#{request.id}";

    // tag fields
    //
    String TAG_PREFIX = "vcmdr:";

    /**
     * Each tag key carries the prefix, e.g. vcmdr:PrimaryOwnerName.
     */
    String TAG_PRIMARY_OWNER_NAME = TAG_PREFIX + "PrimaryOwnerName";
    String TAG_PRIMARY_OWNER_LOGIN = TAG_PREFIX + "PrimaryOwnerLogin";
    String TAG_PRIMARY_OWNER_EMAIL = TAG_PREFIX + "PrimaryOwnerEmail";
    String TAG_EXPIRY_DATE = TAG_PREFIX + "ExpiryDate";
    String TAG_ORGANIZATION = TAG_PREFIX + "Organization";
}
