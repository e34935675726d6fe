package com.valvono.workflow.plugin;

import com.valvono.workflow.plugin.services.Labels;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stand-in for the host's SDK: checks the data entered for a step and returns error texts.
 */
public abstract class StepPluginValidator {
    private static final Pattern VARIABLE = Pattern.compile("#\\{[^}]+\\}");
    private Labels labels;

    public abstract List<String> validate(Map<String, String> data);

    public String getLabel(String key, Object... args) {
        if (labels == null) {
            labels = new Labels(getClass());
        }
        return labels.getLabel(key, args);
    }

    /**
     * Whether the value refers to a workflow variable such as #{request.owner.email}, which is only
     * known when the step runs.
     */
    public boolean isVariableExpression(String value) {
        return value != null && VARIABLE.matcher(value).find();
    }
}
