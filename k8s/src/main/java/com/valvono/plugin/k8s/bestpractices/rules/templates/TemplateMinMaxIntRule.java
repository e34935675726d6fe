/*
 * Base class for rules bounded by an optional integer minimum and maximum, at least one of which
 * must be given. validateValue compares an observed value to the bounds and records either
 * failures or a successful execution.
 */
package com.valvono.plugin.k8s.bestpractices.rules.templates;

import com.fasterxml.jackson.databind.JsonNode;

public abstract class TemplateMinMaxIntRule extends TemplateRule {

    public TemplateMinMaxIntRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public void processNode(JsonNode jnode) {
        // A bound that is absent stays null and is skipped during validation, while one that is
        // present must be an integer.
        JsonNode subJNode = jnode.get("min");
        if (subJNode != null) {
            if (! subJNode.isInt()) { 
                throw new IllegalArgumentException(getLabel("INVALID_MIN_INTEGER_VALUE_EXCEPTION", getSimpleLabel()));
            }
            min = subJNode.asInt();
        }
        subJNode = jnode.get("max");
        if (subJNode != null) {
            if (! subJNode.isInt()) { 
                throw new IllegalArgumentException(getLabel("INVALID_MAX_INTEGER_VALUE_EXCEPTION", getSimpleLabel()));
            }
            max = subJNode.asInt();
        }
        if (min == null && max == null) {
            throw new IllegalArgumentException(getLabel("MUST_HAVE_MIN_MIN_EXCEPTION", getSimpleLabel()));
        }
    }

    /**
     * Returns true when a failure was recorded. With min 2 and max 5, the value 1 records a
     * below-minimum failure and returns true, while 3 records a plain execution and returns false.
     */
    protected boolean validateValue(int value, String objectTitle, String objectName) {
        boolean errorLogged = false;

        if (min != null && value < min) {
            addRuleExecutionFailure(getTitle(), objectTitle, objectName, 
                getLabel("BELOW_MINIMUM_WARNING",
                    getLabel("FORMAL_OBJECT_NAME", objectTitle, objectName), getTitle(), value, min));
            errorLogged = true;
        }
        if (max != null && value > max) {
            addRuleExecutionFailure(getTitle(), objectTitle, objectName, 
                getLabel("ABOVE_MAXIMUM_WARNING",
                    getLabel("FORMAL_OBJECT_NAME", objectTitle, objectName), getTitle(), value, max));
            errorLogged = true;
        }
        if (! errorLogged) {
            addRuleExecution(getTitle(), objectTitle, objectName);
        }

        return errorLogged;
    }

    private Integer min = null;
    private Integer max = null;
}
