package com.valvono.plugin.azure.getakskubeconfig;

import com.valvono.workflow.plugin.StepPluginValidator;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Validation for the Get AKS kube config step.
 */
public class AksGetKubeConfigValidator extends StepPluginValidator {

    @Override
    public List<String> validate(Map<String, String> data) {
        // No checks are done, so an empty cluster name only fails when Azure is called.
        return Collections.emptyList();
    }
}
