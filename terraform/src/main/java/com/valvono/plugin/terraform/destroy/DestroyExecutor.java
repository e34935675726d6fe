/*
 * Plugs the destroy step into the generic Terraform executor by returning a new DestroyTask from
 * each getTask call.
 */
package com.valvono.plugin.terraform.destroy;

import com.valvono.plugin.terraform.AbstractTerraformExecutor;
import com.valvono.plugin.terraform.Constants;

public class DestroyExecutor extends AbstractTerraformExecutor<DestroyTask> implements Constants {

    @Override
    protected DestroyTask getTask() {
        return new DestroyTask();
    }
}
