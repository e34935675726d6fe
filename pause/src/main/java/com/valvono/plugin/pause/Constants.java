/*
 * Holds the logger name and the label key the pause step uses.
 */
package com.valvono.plugin.pause;

public interface Constants {
	public static final String LOGGER_NAME="wfplugins.pause";
	String MSG_PAUSE = "lblPause";
}
