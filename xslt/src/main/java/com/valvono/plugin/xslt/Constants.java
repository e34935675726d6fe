/*
 * Configuration keys under which the XSLT step reads its settings and parameters.
 */
package com.valvono.plugin.xslt;

/**
 * Common constants
 */
public interface Constants {
    String KEY_STYLESHEET = "Stylesheet";
    String KEY_SOURCE = "Source";
    String KEY_DESTINATION = "Destination";
    String KEY_PARAMETERS = "Parameters";
}
