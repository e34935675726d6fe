/*
 * UI backing for terraform step forms. It fills blank timeout, metadata-injection, binary and
 * directory fields with the same defaults the task's init falls back to, so the form shows the
 * values a run would use.
 */
package com.valvono.plugin.terraform;

import com.valvono.workflow.plugin.StepPluginUiBacking;
import com.valvono.vlm.facade.model.workflow.WorkflowType;

import org.apache.commons.lang3.StringUtils;

/**
 * Used by all the terraform tasks
 */
public class CommonUiBacking extends StepPluginUiBacking implements Constants {

    @Override
    public void init(WorkflowType workflowType) {
    }

    @Override
    public void dataLoaded() {
        // The cast expects a CharSequence or null. isBlank treats null, empty and whitespace
        // alike.
        if (StringUtils.isBlank((CharSequence) getData().get(KEY_TIMEOUT))) {
            getData().put(KEY_TIMEOUT, String.valueOf(DEFAULT_TIMEOUT));
        }

        if (StringUtils.isBlank((CharSequence) getData().get(KEY_METADATA))) {
            getData().put(KEY_METADATA, "true");
        }

        if (StringUtils.isBlank((CharSequence) getData().get(KEY_TERRAFORM_BINARY))) {
            getData().put(KEY_TERRAFORM_BINARY, DEFAULT_BINARY);
        }

        if (StringUtils.isBlank((CharSequence) getData().get(KEY_DIRECTORY))) {
            getData().put(KEY_DIRECTORY, DEFAULT_DIRECTORY);
        }
    }
}
