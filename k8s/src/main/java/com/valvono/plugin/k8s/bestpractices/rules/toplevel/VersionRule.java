/*
 * Declares the optional top-level "version" entry of a rules template as a plain text rule. Its
 * evaluate logs the title and the value and returns false, so nothing is ever recorded as passed
 * or failed.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateTextRule;

import org.jeasy.rules.api.Facts;

/**
 * A simple "Text" rule for the Deployment Template version
 */
public class VersionRule extends TemplateTextRule  {
    private static String kvPair = "KV_PAIR_FORMAT";


    public VersionRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public boolean evaluate(Facts facts) {
        // Uses the same KV_PAIR_FORMAT label as the name rule and fills its two slots with the
        // title and the parsed value.
        logger.debug(String.format(getLabels().getLabel(kvPair), getTitle(), value));
        // can't make this fail
        return false;
    }

    @Override
    protected String getSimpleLabel() {

        return "version";
    }

    @Override
    protected boolean getRequired() {
        // The key is optional, so a template without a version still loads.
        return false;
    }

    @Override
    protected String getTitle() {
        return "Rules template version";
    }

    @Override
    public String getName() {
        return "top level version rule";
    }

    @Override
    public String getDescription() {
        return "top level version rule";
    }

    @Override
    protected K8sFactType getFactType() {
        return K8sFactType.NOFACT;
    }
}
