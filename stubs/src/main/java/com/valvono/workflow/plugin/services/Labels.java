package com.valvono.workflow.plugin.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Stand-in for the host's label service: the texts of the plug-in's own I18N.properties, filled
 * in with java.text.MessageFormat when arguments are given.
 */
public class Labels {
    private final Properties texts = new Properties();

    /**
     * Reads I18N.properties from the jar or class folder that holds the owner class, as the host
     * reads it from the plug-in's jar.
     */
    public Labels(Class<?> owner) {
        String base = owner.getProtectionDomain().getCodeSource().getLocation().toString();
        String url = base.endsWith("/") ? base + "I18N.properties" : "jar:" + base + "!/I18N.properties";
        try (InputStream in = new URL(url).openStream()) {
            texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // a plug-in without labels
        }
    }

    public String getLabel(String key, Object... args) {
        String text = texts.getProperty(key);
        if (text == null) {
            System.err.println("Missing label: " + key);
            return key;
        }
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }

    public String getExceptionText(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
