package com.valvono.workflow.plugin.services;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.Host;

/**
 * Stand-in for the host's variable service: replaces each #{name} with the scenario's variable of
 * that name; an unknown one stays as it is.
 */
public class Variables {
    private static final Pattern VARIABLE = Pattern.compile("#\\{([^}]+)\\}");
    private final Host host;

    public Variables(Host host) {
        this.host = host;
    }

    public String substitute(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = VARIABLE.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String value = host.variables.getOrDefault(m.group(1), m.group());
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        return m.appendTail(out).toString();
    }
}
