/*
 * Gathers a logger name, string keys, numeric error codes and message keys as constants in one
 * interface, for classes that implement or reference it.
 */
package com.valvono.plugin.k8s.clustercopy;

public interface Constants {
    /**
     * Interface fields are implicitly public, static and final, so this one is as visible as the
     * others even without the modifier.
     */
    final static String LOGGER_NAME = "wfplugins.k8s.clustercopy";

    public final static String KEY_NAMESPACE = "namespace";
    public final static String KEY_DESTINATION = "destination";

    /**
     * The error codes run consecutively from 101 to 105, and no two are the same.
     */
    public final static int ERROR_DESTINATION = 101;
    public final static int ERROR_COPY = 102;
    public final static int ERROR_LOAD_NAMESPACE = 103;
    public final static int ERROR_NAMESPACE_EXISTS = 104;
    public final static int ERROR_NAMESPACE_EXCLUDED = 105;

    public final static String LBL_TASK_NAME = "taskName";
    public final static String LBL_NAMESPACE_COPIED = "namespaceCopied";

    public final static String ERROR_MSG_LOAD_DESTINATION = "errorLoadDestination";
    public final static String ERROR_MSG_COPY = "errorCopy";
    public final static String ERROR_MSG_LOAD_NAMESPACE = "errorLoadNamespace";
    public final static String ERROR_MSG_NAMESPACE_EXISTS = "errorNamespaceExists";
    public final static String ERROR_MSG_NAMESPACE_EXCLUDED = "errorNamespaceExcluded";
}
