/*
 * Declares the optional top-level "name" entry of a rules template as a text rule. Its evaluate
 * only writes the parsed value to the debug log, never records a result and always returns false.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateTextRule;

import org.jeasy.rules.api.Facts;

/**
 * A simple "Text" rule for the Deployment Template name
 */
public class NameRule extends TemplateTextRule {
    private static String kvPair = "KV_PAIR_FORMAT";


    public NameRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public boolean evaluate(Facts facts) {
        // The KV_PAIR_FORMAT label is used as a format string with two slots, filled with the
        // title and then the parsed text value.
        String format = getLabels().getLabel(kvPair);
        logger.debug(String.format(format, getTitle(), value));
        // can't make this fail
        return false;
    }

    @Override
    protected String getSimpleLabel() {

        return "name";
    }

    @Override
    protected boolean getRequired() {
        // The key is optional, so a template without a name still loads.
        return false;
    }

    @Override
    protected String getTitle() {
        return "Rules Template Name";
    }

    @Override
    public String getName() {
        return "top level name rule";
    }

    @Override
    public String getDescription() {
        return "top level name rule";
    }

    @Override
    protected K8sFactType getFactType() {
        // Returns NOFACT, so this entry names no fact type of its own.
        return K8sFactType.NOFACT;
    }
}
