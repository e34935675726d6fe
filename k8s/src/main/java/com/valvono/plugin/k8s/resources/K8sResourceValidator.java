/*
 * Checks a step's manifest before the step runs. A missing or empty manifest gives one error, and
 * a manifest that is exactly one #{...} variable reference is accepted unchecked. Any other
 * manifest goes through YAMLUtils.validate.
 */
package com.valvono.plugin.k8s.resources;

import com.valvono.plugin.k8s.YAMLUtils;
import com.valvono.workflow.plugin.StepPluginValidator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Validates the YAML manifest.
 */
public class K8sResourceValidator extends StepPluginValidator {

    /**
     * matches() requires the whole manifest to fit the pattern, so #{manifestVar} skips validation
     * while kind: #{kind} is still validated as YAML.
     */
    private static final Pattern VARIABLE_PATTERN = Pattern.compile("#\\{(.*?)\\}");

    @Override
    public List<String> validate(Map<String, String> data) {
        String manifest = data.get(K8sResourceStepExecutor.KEY_MANIFEST);
        if (StringUtils.isEmpty(manifest)) {
            return Arrays.asList("Manifest is required");
        }
        Matcher matcher = VARIABLE_PATTERN.matcher(manifest);
        if (matcher.matches()) {
            // The manifest is a single variable reference and is not validated here.
            return Collections.emptyList();
        }
        return YAMLUtils.validate(manifest);
    }

}
