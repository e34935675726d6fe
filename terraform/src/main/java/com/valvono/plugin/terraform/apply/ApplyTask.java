/*
 * Runs terraform apply without prompts in a given working directory through the shared task
 * helper, with failures reported under ERROR_APPLY.
 */
package com.valvono.plugin.terraform.apply;

import com.valvono.plugin.terraform.AbstractTerraformTask;
import com.valvono.plugin.terraform.Constants;
import com.valvono.workflow.plugin.model.WorkflowCommandResult;

public class ApplyTask extends AbstractTerraformTask implements Constants {

    @Override
    public String getTaskName() {
        return "Apply Terraform Plan";
    }

    @Override
    public WorkflowCommandResult executeCommand(String workingDir) {
        // -input=false and -auto-approve keep Terraform from stopping to wait for an answer at a
        // prompt.
        return executeTerraformCommand(workingDir, "apply -no-color -input=false -auto-approve", ERROR_APPLY, true);
    }

}
