/*
 * Loads a YAML rules configuration and turns it into a rule set by walking the parsed tree with a
 * TopLevel template that reports into the given results. The configuration comes from a bundled
 * resource, a file, or inline text. Labels are set before the tree is processed because template
 * entries look up messages through them. validateK8sCluster then fetches from the cluster only the
 * fact types that the configuration enabled and fires the registered rules against them.
 */
package com.valvono.plugin.k8s.bestpractices.rules;

import com.valvono.events.model.ValvonoException;
import com.valvono.plugin.k8s.bestpractices.K8sRuleResults;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.toplevel.TopLevel;
import com.valvono.workflow.plugin.services.Labels;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import io.fabric8.kubernetes.client.KubernetesClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.jeasy.rules.api.Facts;
import org.jeasy.rules.api.Rules;
import org.jeasy.rules.core.DefaultRulesEngine;

public class K8sBestpracticesRules {

    public K8sBestpracticesRules(String rulesInput, Labels labels, K8sRuleResults results)
            throws IOException, ValvonoException {
        InputStream rulesStream = null;

        // The rules input is either empty (use the bundled defaults), a path to a file, or inline YAML.
        if (StringUtils.isBlank(rulesInput)) {
            rulesStream = getClass().getResourceAsStream("/defaultBestPracticesRulesFile.yaml");
        } else {
            File rulesInputFile = new File(rulesInput);
            // An input string that names an existing path is read as that file, and any other
            // string is parsed as YAML text. A one-line YAML document that happens to match a file
            // name is therefore read as the file.
            if (rulesInputFile.exists()) {
                rulesStream = new FileInputStream(rulesInput);   
            } else {
                rulesStream = new ByteArrayInputStream(rulesInput.getBytes(StandardCharsets.UTF_8));
            }
        }
        YAMLFactory factory = new YAMLFactory();
        JsonNode topJNode;
        // Closing the parser closes the rules stream too.
        try (JsonParser parser = factory.createParser(rulesStream)) {
            // readTree reads the whole document from the parser into a single tree, so later code
            // never touches the stream.
            ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
            topJNode = mapper.readTree(parser);
        }

        TopLevel.setLabels(labels);

        topLevel = new TopLevel(results);
        
        rules = new Rules();
        
        // Processing registers rules into the rules field and enables fact types on topLevel as a
        // side effect, and validateK8sCluster depends on both.
        topLevel.processNode(topJNode, rules);
    }
    
    public void validateK8sCluster(KubernetesClient k8sClient) {
        Facts facts = new Facts();
        // Only fact types enabled while the configuration was processed are fetched, so each one
        // costs one list call against the cluster.
        for (TemplateEntry.K8sFactType factType: topLevel.getEnabledFactTypes()) {
            facts.put(factType.name(), factType.getObject(k8sClient));
        }
        
        DefaultRulesEngine rulesEngine = new DefaultRulesEngine();
        // Clearing the listeners removes whatever listeners the engine registers by default, so no
        // listener callbacks run around rule evaluation.
        rulesEngine.getRuleListeners().clear();
        rulesEngine.fire(rules, facts);
    }

    /**
     * Boolean rules configured as true are never registered, so a configuration can produce no
     * rules at all.
     */
    public boolean hasRules() {
        return ! rules.isEmpty();
    }

    private Rules rules = null;
    private TopLevel topLevel = null;
}
