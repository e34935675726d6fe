package com.valvono.plugin.k8s;

import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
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

    /**
     * This JVM's open sockets (both ends of the stand-ins' connections), as soon as they are at most
     * atMost, else after 5 s.
     */
    static long openSockets(long atMost) throws Exception {
        for (int tries = 0; ; tries++) {
            long open = 0;
            try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
                for (Path fd : fds) {
                    try {
                        open += Files.readSymbolicLink(fd).toString().startsWith("socket:") ? 1 : 0;
                    } catch (IOException closedMeanwhile) {
                        // not open any more
                    }
                }
            }
            if (open <= atMost || tries == 50) {
                return open;
            }
            Thread.sleep(100);
        }
    }
}
