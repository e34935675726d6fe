/*
 * Generates a Terraform plan without prompts in a given working directory through the shared task
 * helper, with failures reported under ERROR_PLAN.
 */
package com.valvono.plugin.terraform.plan;

import com.valvono.plugin.terraform.AbstractTerraformTask;
import com.valvono.plugin.terraform.Constants;
import com.valvono.workflow.plugin.model.WorkflowCommandResult;

public class PlanTask extends AbstractTerraformTask implements Constants {

    @Override
    public String getTaskName() {
        return "Generate Terraform Plan";
    }

    /**
     * method to execute terraform plan
     */
    @Override
    public WorkflowCommandResult executeCommand(String workingDir) {
        // -out saves the plan as configuration.plan, a path relative to the directory Terraform
        // runs in.
        return executeTerraformCommand(workingDir, "plan -no-color -input=false -out configuration.plan", ERROR_PLAN, true);
    }

}
