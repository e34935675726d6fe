/*
 * Supplies the step's UI backing, overriding the workflow-type init and data-loaded hooks with
 * empty bodies.
 */
package com.valvono.plugin.awsrunoscommand.workflow;

import com.valvono.workflow.plugin.StepPluginUiBacking;
import com.valvono.vlm.facade.model.workflow.WorkflowType;

public class AWSGuestOSCommandExecutorStepUiBacking extends StepPluginUiBacking {

    @Override
    public void init(WorkflowType workflowType) {
    }
    
    @Override
    public void dataLoaded() {
    }
    
}
