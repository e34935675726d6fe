/*
 * Checks a state step's pillar override as JSON before the workflow runs, returning one error
 * message when it does not parse.
 */
package com.valvono.plugin.saltstack.workflow;

import com.valvono.plugin.saltstack.client.Client;
import com.valvono.workflow.plugin.StepPluginValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaltStackStateStepValidator extends StepPluginValidator implements Constants {

    private static final Logger log = LoggerFactory.getLogger("wfplugins.saltstack.workflow");

    /**
     * Try parsing the pillar data, before we execute.
     */
    @Override
    public List<String> validate(final Map<String, String> data) {
        List<String> errors = new ArrayList<>();
        // A missing pillar defaults to "{}", which parses; text containing "#{" is not checked at
        // all.
        String pillar = data.getOrDefault(KEY_PILLAR, "{}");
        if (!pillar.contains("#{")) {
            try {
                Client.parsePillar(pillar);
            } catch (Exception e) {
                errors.add("Pillar override should be valid JSON");
                log.debug("Invalid pillar override string: " + pillar, e);
            }
        }
        return errors;
    }
}
