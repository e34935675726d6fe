package com.valvono.plugin.jenkins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Host;
import stubs.StepRunner;
import stubs.jenkins.JenkinsServer;

class JenkinsStepTest {
    private static JenkinsServer jenkins;

    @BeforeAll
    static void startJenkins() throws Exception {
        jenkins = new JenkinsServer(0, "ci", "secret", Map.of("hello", "true",
                "team/deploy", "test \"$VERSION\" = 1.2.0 && test \"$TARGET\" = vm-web-01"));
    }

    @AfterAll
    static void stopJenkins() {
        jenkins.close();
    }

    /** Runs a scenario with its server address pointed at the stand-in's port. */
    private static Host run(String scenario) throws Exception {
        Path copy = Path.of("target", scenario);
        Files.writeString(copy, Files.readString(Path.of("scenarios", scenario))
                .replace("127.0.0.1:18080", "127.0.0.1:" + jenkins.getPort()));
        return StepRunner.run(copy.toString());
    }

    @Test
    void triggersJobInFolderWithParametersAndWaitsForItsResult() throws Exception {
        Host host = run("build-wait.json");

        assertFalse(host.failed);
        // The first recorded comment must carry the queue message. The list of all comments is the
        // failure message.
        assertTrue(host.comments.get(0).startsWith("Jenkins job queued as queue item "), host.comments.toString());
        assertEquals("SUCCESS", host.results.get(0).getOutput());
        assertEquals("Jenkins build 1 ended: SUCCESS", host.results.get(0).getMessage());
    }

    @Test
    void reportsQueueIdUnknownJobAndInvalidData() throws Exception {
        Host host = run("build.json");
        assertFalse(host.failed);
        // Without waiting, the output is only the queue item number, such as "7", and no comment
        // is recorded.
        assertTrue(host.results.get(0).getOutput().matches("\\d+"), host.results.get(0).getOutput());
        assertTrue(host.comments.isEmpty());

        host = run("unknown-job.json");
        assertTrue(host.failed);
        // An unknown job fails with code "10". The message names the exception that the client
        // threw.
        assertEquals("10", host.results.get(0).getCode());
        assertTrue(host.results.get(0).getMessage().startsWith("Could not queue the Jenkins job: ")
                && host.results.get(0).getMessage().contains("ResourceNotFoundException"), host.results.get(0).getMessage());

        // A blank server of one space counts as missing, and a job of 256 characters is one over
        // the limit. The errors come in the order server first, then job.
        assertEquals(List.of("Jenkins server is required", "Jenkins job must be at most 255 characters long"),
                new Validator().validate(Map.of("server", " ", "job", "j".repeat(256))));
        // A job key that is absent also counts as required.
        assertEquals(List.of("Jenkins server must be at most 255 characters long", "Jenkins job is required"),
                new Validator().validate(Map.of("server", "s".repeat(256))));
    }
}
