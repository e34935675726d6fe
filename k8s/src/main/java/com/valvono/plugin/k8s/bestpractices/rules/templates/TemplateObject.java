/*
 * Base class for template nodes that map YAML objects onto a fixed set of child entries.
 * processNode dispatches each present key to its child: rules are initialized and registered, and
 * nested objects recurse. Keys in the input that no child claims are logged rather than rejected.
 */
package com.valvono.plugin.k8s.bestpractices.rules.templates;

import com.valvono.events.model.ValvonoException;
import com.valvono.plugin.k8s.bestpractices.K8sRuleResults;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jeasy.rules.api.Rules;

public abstract class TemplateObject extends TemplateEntry {
    public TemplateObject(TemplateEntry parent) {
        // Results are taken from the parent, so every object in a tree reports to the same
        // results.
        super(parent, parent.getResults());
    }

    public TemplateObject(K8sRuleResults results) {
        super(null, results);
    }

    protected abstract TemplateEntry[] getEntries();

    public void processNode(JsonNode jnode, Rules rules) throws ValvonoException {
        List<String> entryLabels = new ArrayList<>();
        for (TemplateEntry entry:getEntries()) {
            String entryLabel = entry.getSimpleLabel();
            entryLabels.add(entryLabel);

            // Each child is looked up by its simple label; an optional child that is absent is
            // skipped silently.
            JsonNode subJNode = jnode.get(entryLabel);
            if (subJNode == null) {
                if (entry.getRequired()) {
                    // A missing required entry is only logged, and processing continues with the
                    // next entry.
                    logger.error(getLabel("REQUIRED_LABEL_MISSING_ERROR", entryLabel));
                }
            } else {
                if (entry instanceof TemplateRule) {
                    ((TemplateRule) entry).initialize(subJNode, rules);
                } else if (entry instanceof TemplateObject) {
                    ((TemplateObject) entry).processNode(subJNode, rules);
                } else {
                    // Only TemplateRule and TemplateObject children can be dispatched; any other
                    // entry subclass stops processing.
                    throw new ValvonoException(getLabel("UNKNOW_TEMPLATE_CLASS_EXCEPTION", entry.getClass().toString()));
                }
            }
        }
        // Report any fields in the input that no template entry recognizes.
        Iterator<String> fieldsIterator = jnode.fieldNames();
        while (fieldsIterator.hasNext()) {
            String invalidLabel = fieldsIterator.next();
            if (! entryLabels.contains(invalidLabel)) {
                if (getParent() != null) {
                    // Nested objects report an unknown key with its dotted path, for example
                    // "pods.foo", while the root reports the bare key.
                    invalidLabel = getFullLabel() + "." + invalidLabel;
                }
                logger.error(getLabel("INVALID_LABEL", invalidLabel));
            }
        }
    }
}
