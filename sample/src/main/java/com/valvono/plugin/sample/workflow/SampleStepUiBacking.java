package com.valvono.plugin.sample.workflow;

import com.valvono.vlm.facade.model.workflow.WorkflowType;
import com.valvono.workflow.plugin.StepPluginUiBacking;

/**
 * Sample workflow plug-in UI backing implementation. It does not provide any
 * additional preprocessing for the UI components.
 */
public class SampleStepUiBacking extends StepPluginUiBacking
{

    /**
     * Nothing to prepare for any workflow type, so the controls are shown unchanged.
     */
    @Override
    public void init(WorkflowType workflowType)
    {
        // no-op
    }
}
