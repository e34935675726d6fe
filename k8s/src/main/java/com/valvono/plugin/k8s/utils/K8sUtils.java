package com.valvono.plugin.k8s.utils;

import java.util.regex.Pattern;

/**
 * Utility class for Kubernetes plugin.
 * This class doesn't serve Step or Type plugin specific functions.
 */
public class K8sUtils {

    // 1 to 253 characters: lower case alphanumerics, '-' or '.'
    private static final Pattern REGEX_NAME = Pattern.compile("^[a-z0-9-\\.]{1,253}$");

    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private K8sUtils() {}

    /**
     * Checks whether name is valid Kubernetes name (i.e. resource's "Name" field).
     *
     * @param name the name to check
     * @return true if name valid, false otherwise
     */
    public static boolean isValidK8sName(String name) {
        // matches() requires the whole string to fit, so an empty name or a 254-character name is
        // rejected.
        return REGEX_NAME.matcher(name).matches();
    }
}
