package com.valvono.plugin.xslt;

import com.valvono.vlm.facade.model.workflow.WorkflowType;
import com.valvono.workflow.plugin.StepPluginUiBacking;

/**
 * Transforms xml to text using an optional xslt
 */
public class UiBacking extends StepPluginUiBacking implements Constants {

    /**
     * No fields need preparing for any workflow type, so init does nothing.
     */
    @Override
    public void init(WorkflowType workflowType) {
        // NOP
    }
}
