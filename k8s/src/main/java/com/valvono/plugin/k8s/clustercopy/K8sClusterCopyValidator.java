/*
 * Accepts every step configuration, because validate returns an empty error list whatever the map
 * holds.
 */
package com.valvono.plugin.k8s.clustercopy;

import com.valvono.workflow.plugin.StepPluginValidator;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class K8sClusterCopyValidator extends StepPluginValidator {
    @Override
    public List<String> validate(Map<String, String> map) {
        return Collections.emptyList();
    }
}
