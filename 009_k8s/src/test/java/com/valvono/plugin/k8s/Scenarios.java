package com.valvono.plugin.k8s;

import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import stubs.Host;
import stubs.StepRunner;

/**
 * Runs a scenario of scenarios/ with one data value replaced, for the file paths that the README
 * runs give relative to the top folder while tests run in the module folder.
 */
final class Scenarios {

    private Scenarios() {
    }

    static Host runWith(String scenario, String key, String value) throws Exception {
        JSONObject json = (JSONObject) new JSONParser().parse(new FileReader("scenarios/" + scenario));
        ((Map<String, Object>) json.get("data")).put(key, value);
        // target/ next to scenarios/, so that the scenario's "../target/..." files stay where they are
        Path file = Paths.get("target", scenario);
        Files.write(file, json.toJSONString().getBytes(StandardCharsets.UTF_8));
        return StepRunner.run(file.toString());
    }
}
