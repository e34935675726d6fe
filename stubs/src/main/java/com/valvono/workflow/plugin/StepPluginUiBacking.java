package com.valvono.workflow.plugin;

import com.valvono.vlm.facade.model.workflow.WorkflowType;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's SDK: prepares a step's form; getData() holds the form's values.
 */
public abstract class StepPluginUiBacking {
    private final Map<String, Object> data = new HashMap<>();

    public abstract void init(WorkflowType workflowType);

    public void dataLoaded() {
    }

    public Map<String, Object> getData() {
        return data;
    }
}
