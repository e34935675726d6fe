package com.valvono.plugin.jenkins;

import com.valvono.vlm.facade.model.workflow.WorkflowType;
import com.valvono.workflow.plugin.StepPluginUiBacking;

/**
 * UiBacking extends the base StepPluginUiBacking class.
 */
public class UiBacking extends StepPluginUiBacking implements Constants {

    /**
     * The workflow type is ignored, so any value, including null, is accepted.
     */
    @Override
    public void init(WorkflowType workflowType) {
        //do nothing
    }
}
