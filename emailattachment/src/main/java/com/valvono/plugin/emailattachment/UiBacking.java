/*
 * UI backing for a step that needs no setup, so initialising for a workflow type does nothing.
 */
package com.valvono.plugin.emailattachment;

import com.valvono.vlm.facade.model.workflow.WorkflowType;
import com.valvono.workflow.plugin.StepPluginUiBacking;

public class UiBacking extends StepPluginUiBacking {
    @Override
    public void init(WorkflowType workflowType) {
        // no op.
    }
}
