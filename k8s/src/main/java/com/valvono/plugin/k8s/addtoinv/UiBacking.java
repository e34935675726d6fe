/*
 * Step plugin UI backing whose init accepts a workflow type but sets up no state.
 */
package com.valvono.plugin.k8s.addtoinv;

import com.valvono.vlm.facade.model.workflow.WorkflowType;
import com.valvono.workflow.plugin.StepPluginUiBacking;

public class UiBacking extends StepPluginUiBacking {
	@Override
	public void init(WorkflowType workflowStepType) {
	}
}
