package com.valvono.plugin.azureruncommand.workflow;

import com.valvono.workflow.plugin.StepPluginUiBacking;
import com.valvono.vlm.facade.model.workflow.WorkflowType;

/**
 * UI backing for the run command step; it needs no setup
 */
public class RunCommandUiBacking extends StepPluginUiBacking {

    /**
     * Neither hook has any work, because the executor reads the command value straight from the
     * step config.
     */
    @Override
    public void init(WorkflowType workflowType) {
        // nothing to initialise
    }

    @Override
    public void dataLoaded() {
        // nothing to translate into display
    }
}
