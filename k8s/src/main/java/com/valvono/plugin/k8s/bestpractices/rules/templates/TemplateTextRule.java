/*
 * Base class for rules configured by a single YAML string; a duplicate value or a non-text node is
 * rejected with IllegalArgumentException.
 */
package com.valvono.plugin.k8s.bestpractices.rules.templates;

import com.fasterxml.jackson.databind.JsonNode;

public abstract class TemplateTextRule extends TemplateRule {

    public TemplateTextRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public void processNode(JsonNode jnode) {
        if (value != null) {
            throw new IllegalArgumentException(getLabel("DUPLICATE_LABEL_EXCEPTION", getName()));
        }

        if (! jnode.isTextual()) {
            throw new IllegalArgumentException(getLabel("INVALID_TEXT_VALUE_EXCEPTION", getName()));
        }

        value = jnode.asText();
    }

    protected String getValue() {
        return value;
    }

    /**
     * The field is protected, so subclasses may read it directly as well as through getValue.
     */
    protected String value = null;

}
