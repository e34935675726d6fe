/*
 * Base class for rules whose bounds are text values such as dotted numbers. Each bound must match
 * the subclass pattern, and its digit runs are extracted once at configuration time. validateValue
 * extracts the same fields from an observed value and compares them field by field against the
 * bounds. Failures and successful executions are recorded through the results.
 */
package com.valvono.plugin.k8s.bestpractices.rules.templates;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

public abstract class TemplateMinMaxTextRule extends TemplateRule {

    public TemplateMinMaxTextRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public void processNode(JsonNode jnode) {
        JsonNode subJNode = jnode.get("min");
        if (subJNode != null) {
            if (! subJNode.isTextual()) { 
                throw new IllegalArgumentException(getLabel("INVALID_MIN_TEXT_VALUE_EXCEPTION", getSimpleLabel()));
            }
            min = subJNode.asText();
            // The bound is parsed into numeric fields here, so validateValue does not re-parse it
            // on every object.
            minFields = getFields(min, getPattern());
        }
        subJNode = jnode.get("max");
        if (subJNode != null) {
            if (! subJNode.isTextual()) { 
                throw new IllegalArgumentException(getLabel("INVALID_MAX_TEXT_VALUE_EXCEPTION", getSimpleLabel()));
            }
            max = subJNode.asText();
            maxFields = getFields(max, getPattern());
        }
        if (min == null && max == null) {
            throw new IllegalArgumentException(getLabel("MUST_HAVE_MIN_MIN_EXCEPTION", getSimpleLabel()));
        }
    }

    /**
     * With min "1.10", the value "1.9" gives [1, 9] against [1, 10], compareFields returns -1, and
     * a below-minimum failure is recorded. A value that does not match the pattern yields an empty
     * list, which compares as all zeros.
     */
    protected boolean validateValue(String value, String objectTitle, String objectName) {
        boolean errorLogged = false;

        List<Integer> valueFields = getFields(value, getPattern());
        if (min != null && compareFields(valueFields, minFields) < 0) {
            addRuleExecutionFailure(getTitle(), objectTitle, objectName, 
                getLabel("BELOW_MINIMUM_WARNING",
                    getLabel("FORMAL_OBJECT_NAME", objectTitle, objectName), getTitle(), value, min));
            errorLogged = true;
        }
        if (max != null && compareFields(valueFields, maxFields) > 0) {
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

    protected String getMin() {
        return min;
    }

    protected String getMax() {
        return max;
    }

    /**
     * The regex must match the whole value before any digits are extracted from it.
     */
    protected abstract String getPattern();

    private String min = null;
    private List<Integer> minFields;
    private String max = null;
    private List<Integer> maxFields;
}
