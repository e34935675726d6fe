/*
 * Declares the required top-level "vcommander_version" entry as a text rule bounded by a minimum
 * and a maximum, with its text matched against a version pattern. Its evaluate only logs the
 * minimum and returns false, so no pass or failure is recorded.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateMinMaxTextRule;

import org.jeasy.rules.api.Facts;

/**
 * A rule to handle the minimum vcommander version rule
 */
public class VcommanderVersionRule extends TemplateMinMaxTextRule {
    private static String kvPair = "KV_PAIR_FORMAT";


    public VcommanderVersionRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public boolean evaluate(Facts facts) {
        // Logs getMin(), the value held by the min/max base class, not a raw text value.
        logger.debug(String.format(getLabels().getLabel(kvPair), getTitle(), getMin()));
        // can't make this fail
        return false;
    }

    @Override
    protected String getSimpleLabel() {
        return "vcommander_version";
    }

    @Override
    protected boolean getRequired() {
        // Required, unlike the name and version entries beside it.
        return true;
    }

    @Override
    protected String getTitle() {
        return "vCommander version";
    }

    @Override
    protected String getPattern() {
        // Accepts a leading "v" followed by one or two dot-separated parts, the last of which may
        // be "*". For example "v8", "v8.1" and "v8.*" match, while "8.1" and "v8.1.2" do not.
        return "^v(\\d+\\.)?(\\*|\\d+)$";
    }

    @Override
    public String getName() {
        return "top level vcommand version rule";
    }

    @Override
    public String getDescription() {
        return "top level vcommand version rule";
    }

    @Override
    protected K8sFactType getFactType() {
        return K8sFactType.NOFACT;
    }
}
