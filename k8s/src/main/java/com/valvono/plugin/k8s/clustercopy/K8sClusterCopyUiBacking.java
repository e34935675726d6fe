/*
 * Step plugin UI backing; its overridden init ignores the workflow type, so all behaviour is
 * inherited.
 */
package com.valvono.plugin.k8s.clustercopy;

import com.valvono.vlm.facade.model.workflow.WorkflowType;
import com.valvono.workflow.plugin.StepPluginUiBacking;

public class K8sClusterCopyUiBacking extends StepPluginUiBacking {
	@Override
	public void init(WorkflowType workflowType) {
		// do nothing for now
	}
}
