/*
 * Base class for rules configured by a single YAML integer. A second value for the same rule, or
 * any node that is not an integer, is rejected with IllegalArgumentException.
 */
package com.valvono.plugin.k8s.bestpractices.rules.templates;

import com.fasterxml.jackson.databind.JsonNode;

public abstract class TemplateIntRule extends TemplateRule {

    public TemplateIntRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public void processNode(JsonNode jnode) {
        if (value != null) {
            throw new IllegalArgumentException(getLabel("DUPLICATE_LABEL_EXCEPTION", getName()));
        }

        // isInt is false for floats and for values too large for an int, so 2.5 is rejected.
        if (! jnode.isInt()) {
            throw new IllegalArgumentException(getLabel("INVALID_INT_VALUE_EXCEPTION", getName(), jnode.asText()));
        }

        value = jnode.asInt();
    }

    protected int getValue() {
        return value;
    }

    private Integer value = null;
}
