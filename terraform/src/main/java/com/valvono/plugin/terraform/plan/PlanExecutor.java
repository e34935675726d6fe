/*
 * Plugs the plan step into the generic Terraform executor by returning a new PlanTask from each
 * getTask call.
 */
package com.valvono.plugin.terraform.plan;

import com.valvono.plugin.terraform.AbstractTerraformExecutor;
import com.valvono.plugin.terraform.Constants;

public class PlanExecutor extends AbstractTerraformExecutor<PlanTask> implements Constants {

    @Override
    protected PlanTask getTask() {
        return new PlanTask();
    }
}
