/*
 * Base class for rules configured by a single YAML boolean. The rule is registered and its fact
 * type enabled only when the value is false, so true switches the check off.
 */
package com.valvono.plugin.k8s.bestpractices.rules.templates;

import com.valvono.events.model.ValvonoException;
import com.fasterxml.jackson.databind.JsonNode;

import org.jeasy.rules.api.Rules;

public abstract class TemplateBooleanRule extends TemplateRule {

    public TemplateBooleanRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public void processNode(JsonNode jnode) throws ValvonoException {
        // A value that is already set means the same rule key was supplied twice.
        if (value != null) {
            throw new ValvonoException(getLabel("DUPLICATE_LABEL_EXCEPTION", getName()));
        }
        
        if (! jnode.isBoolean()) {
            throw new ValvonoException(getLabel("INVALID_BOOLEAN_VALUE_EXCEPTION", getName()));
        }

        value = jnode.asBoolean();
    }

    @Override
    public void initialize(JsonNode jnode, Rules rules) throws ValvonoException {
        // This replaces the base initialize instead of calling it, and enables the fact type
        // without testing for NOFACT.
        processNode(jnode);

        // The rule is only registered when the configured value is false.
        if (! getValue()) {
            rules.register(this);
            enableFactCheck(getFactType());
        }
    }

    protected boolean getValue() {
        return value;
    }
    
    private Boolean value = null;
}
