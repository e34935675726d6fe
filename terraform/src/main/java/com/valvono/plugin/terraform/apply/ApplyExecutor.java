/*
 * Plugs the apply step into the generic Terraform executor by returning a new ApplyTask from each
 * getTask call.
 */
package com.valvono.plugin.terraform.apply;

import com.valvono.plugin.terraform.AbstractTerraformExecutor;
import com.valvono.plugin.terraform.Constants;

public class ApplyExecutor extends AbstractTerraformExecutor<ApplyTask> implements Constants {

    @Override
    protected ApplyTask getTask() {
        return new ApplyTask();
    }
}
