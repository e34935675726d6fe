package com.valvono.plugin.azure.getakskubeconfig;

import com.valvono.vlm.facade.model.workflow.WorkflowType;
import com.valvono.workflow.plugin.StepPluginUiBacking;

/**
 * UI backing bean for the Get AKS kube config step.
 */
public class AksGetKubeConfigUiBacking extends StepPluginUiBacking {

    /**
     * There is no UI state to prepare for any workflow type.
     */
    public void init(WorkflowType workflowType) {
    }

}
