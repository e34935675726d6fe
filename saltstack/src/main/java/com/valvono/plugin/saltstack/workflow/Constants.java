/*
 * Holds the keys under which the step executors and validator read a step's configuration data,
 * and the label keys that SaltStackTask passes to the Labels service for localized text, some of
 * which it uses as String.format templates.
 */
package com.valvono.plugin.saltstack.workflow;

public interface Constants {
	public static final String KEY_URL = "url";
	public static final String KEY_AUTHMETHOD = "auth";
	public static final String KEY_TARGET = "target";
	public static final String KEY_CALL_NAME = "name";
	public static final String KEY_ARGS = "args";
	public static final String KEY_PILLAR = "pillar";

	// Labels
	public static final String I18N_SALT_SUCCESS = "saltSuccess";
	public static final String I18N_SALT_EXCEPTION = "saltException";
	public static final String I18N_SALT_REMOTE_ERROR = "saltError";
	public static final String I18N_PILLAR_ERROR = "pillarError";
	public static final String I18N_STATE_RESULT = "stateResultTemplate";
	public static final String I18N_ERROR_STUB = "errorStub";
	public static final String I18N_CONNECTION_FAILED = "connectionFailed";
	public static final String I18N_SALT_INVALID_PILLAR = "invalidPillar";
	public static final String I18N_TASK_NAME = "taskName";
}
