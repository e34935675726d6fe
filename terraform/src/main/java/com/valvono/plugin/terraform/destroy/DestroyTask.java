/*
 * Tears down Terraform-managed infrastructure through the shared task helper. It overrides execute
 * so that a run calls executeCommand with getWorkingDir and passes the command result to
 * toTaskResult.
 */
package com.valvono.plugin.terraform.destroy;

import com.valvono.plugin.terraform.AbstractTerraformTask;
import com.valvono.plugin.terraform.Constants;
import com.valvono.workflow.plugin.StepPluginTask;
import com.valvono.workflow.plugin.model.WorkflowCommandResult;

public class DestroyTask extends AbstractTerraformTask implements Constants {

    @Override
    public String getTaskName() {
        return "Destroy Terraform-managed infrastructure";
    }

    @Override
    public StepPluginTask.WorkflowTaskResult execute() {
        WorkflowCommandResult res = executeCommand(getWorkingDir());
        return toTaskResult(res);
    }

    /**
     * method to execute terraform destroy
     */
    @Override
    public WorkflowCommandResult executeCommand(String workingDir) {
        // -force and -auto-approve both skip the destroy confirmation, and -input=false stops
        // Terraform from asking for any other input.
        return executeTerraformCommand(workingDir, "destroy -no-color -force -input=false -auto-approve", ERROR_DESTROY, true);
    }
}
