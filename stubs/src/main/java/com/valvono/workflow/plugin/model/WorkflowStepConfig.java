package com.valvono.workflow.plugin.model;

import java.util.Map;

/**
 * Stand-in for the host's SDK: the data entered for one step. A missing or empty value gives the
 * default.
 */
public class WorkflowStepConfig {
    private final Map<String, String> data;

    public WorkflowStepConfig(Map<String, String> data) {
        this.data = data;
    }

    public String get(String key) {
        return data.get(key);
    }

    public String getDataAsString(String key) {
        return getDataAsString(key, null);
    }

    public String getDataAsString(String key, String defaultValue) {
        String value = data.get(key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public int getDataAsInt(String key, int defaultValue) {
        String value = getDataAsString(key);
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getDataAsBoolean(String key) {
        return getDataAsBoolean(key, false);
    }

    public boolean getDataAsBoolean(String key, boolean defaultValue) {
        String value = getDataAsString(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
