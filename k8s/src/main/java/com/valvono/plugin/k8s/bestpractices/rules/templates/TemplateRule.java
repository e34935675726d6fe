/*
 * Base class for configurable rules that also act as easy-rules Rule instances. initialize parses
 * the node, enables the rule's fact type, and registers the rule. The class also supplies helpers
 * that extract digit fields from pattern-checked text and compare those field lists numerically.
 */
package com.valvono.plugin.k8s.bestpractices.rules.templates;

import com.valvono.events.model.ValvonoException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeasy.rules.api.Facts;
import org.jeasy.rules.api.Rule;
import org.jeasy.rules.api.Rules;

public abstract class TemplateRule extends TemplateEntry implements Rule {

    protected abstract void processNode(JsonNode jnode) throws ValvonoException;

    /**
     * The value is parsed before registering, so an invalid node throws and leaves the rule
     * unregistered.
     */
    public void initialize(JsonNode jnode, Rules rules) throws ValvonoException {
        processNode(jnode);
        
        K8sFactType factType = getFactType();
        if (factType != K8sFactType.NOFACT) {
            enableFactCheck(factType);
        }

        rules.register(this);
    }

    protected abstract String getTitle();

    protected abstract K8sFactType getFactType();

    /**
     * Every rule has the same priority, so ordering between rules falls to compareTo, which
     * compares names only.
     */
    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public void execute(Facts facts) throws Exception { }

    @Override
    public int compareTo(Rule o) {
        return getName().compareTo(o.getName());
    }

    public TemplateRule(TemplateEntry parent) {
        super(parent, parent.getResults());
    }

    protected List<Integer> getFields(String value, String pattern) {
        List<Integer> list = new ArrayList<>();

        // Both the pattern and the digit regex are compiled on every call.
        Matcher m = Pattern.compile(pattern).matcher(value);
        if (! m.matches()) {
            // On a mismatch the error is only logged and an empty list is returned. With pattern
            // "\d+\.\d+", the value "1.10" yields [1, 10].
            logger.error(getLabel("INVALID_FIELD_VALUE_EXCEPTION", value, getTitle()));
        } else {
            m = Pattern.compile("\\d+").matcher(value);
            while (m.find()) { list.add(new Integer(m.group())); }
        }

        return list;
    }

    // Compares numeric fields in order; a missing field is treated as zero.
    protected int compareFields(List<Integer> f1, List<Integer> f2) {
        int i = 0;
        while (f1.size() > i) {
            int f1i = f1.get(i);
            if (f2.size() <= i) {
                if (f1i > 0) {
                    return 1;
                }
            } else {
                int f2i = f2.get(i);
                if (f1i > f2i) {
                    return 1;
                } else if (f1i < f2i) {
                    return -1;
                }
            }
            i++;
        }

        // Any remaining fields in f2 are greater than zero only if f2 is the larger value.
        while (f2.size() > i) {
            if (f2.get(i++) > 0) {
                return -1;
            }
        }

        return 0;
    }
}
