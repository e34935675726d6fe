package com.valvono.plugin.saltstack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvono.workflow.plugin.StepPluginTask.WorkflowTaskResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Host;
import stubs.StepRunner;
import stubs.salt.SaltApiServer;

class SaltStackStepTest {
    private static SaltApiServer salt;

    @BeforeAll
    static void startSalt() throws Exception {
        salt = new SaltApiServer(0, "scenarios/salt-master.json");
    }

    @AfterAll
    static void stopSalt() {
        salt.stop();
    }

    /**
     * Runs a scenario pointed at the stand-in's port, with each pair of texts replaced.
     */
    private static Host run(String scenario, String... replace) throws Exception {
        // Every "18000" in the text is replaced, not only the one in the address.
        String text = Files.readString(Path.of("scenarios", scenario)).replace("18000", String.valueOf(salt.port()));
        // The varargs are read as old/new pairs in order, so a later pair sees the text as the
        // earlier pairs left it. An odd count throws ArrayIndexOutOfBoundsException at the last
        // old text.
        for (int i = 0; i < replace.length; i += 2) {
            text = text.replace(replace[i], replace[i + 1]);
        }
        // The copy is named target/run-<scenario>. Files.writeString returns its path, which is
        // handed to the runner.
        return StepRunner.run(Files.writeString(Path.of("target", "run-" + scenario), text).toString());
    }

    private static WorkflowTaskResult result(Host host, String code) {
        WorkflowTaskResult result = host.results.get(0);
        assertEquals(code, result.getCode(), result.toString());
        // Code "0" must go with a run that did not fail, and any other code with a failed run.
        assertEquals(code.equals("0"), !host.failed);
        return result;
    }

    @Test
    void stateIsAppliedWithThePillarOnEachMinion() throws Exception {
        // This is the per-minion block, with %s as the minion name. The expected output is web1's
        // block followed directly by web2's.
        String web = "nginx: The following packages were installed: nginx 1.24.0 (changes: "
                + "{\"nginx\":{\"new\":\"1.24.0\",\"old\":\"\"}})\n"
                + "/etc/nginx/conf.d/%s.conf: File updated to listen on port 8080 (changes: {\"diff\":\"New file\"})\n"
                + "nginx: Service nginx is already enabled, and is running (changes: {})\n";
        WorkflowTaskResult result = result(run("state.json"), "0");
        assertEquals(String.format(web, "web1") + String.format(web, "web2"), result.getOutput());
        // The message is the fixed heading followed by the full output.
        assertEquals("Salt call succeeded:\n" + result.getOutput(), result.getMessage());
        assertEquals(0, salt.sessions());
    }

    @Test
    void moduleReturnsAreReadFromTheJob() throws Exception {
        // Each minion's return is appended with no separator between minions.
        assertEquals("web1 -> 'web1.example.test'web2 -> 'web2.example.test'",
                result(run("module.json"), "0").getOutput());
        // a function that runs for two seconds: its returns are read once the job is done
        assertEquals("web1 -> 'true'web2 -> 'true'",
                result(run("module.json", "network.get_hostname", "pkg.refresh_db"), "0").getOutput());
        // listed without an entry (the minion is offline): no value, a failure
        assertEquals("db1 -> 'db1.example.test'db2 -> null",
                result(run("module.json", "L@web1,web2", "db*"), "20").getOutput());
        // The pairs swap the user and password, set the auth module to "PAM", and narrow the
        // target to web1 alone.
        assertEquals("web1 -> 'web1.example.test'", result(run("module.json", "svc-salt", "ops", "Salt-pw1", "Pam-pw1",
                "\"auth\": \"\"", "\"auth\": \"PAM\"", "L@web1,web2", "web1"), "0").getOutput());
        assertEquals(0, salt.sessions());
    }

    @Test
    void failuresEndWithTheirCodes() throws Exception {
        // An unknown state fails with code "20", and the message starts with the minion's error.
        WorkflowTaskResult result = result(run("state-unknown.json"), "20");
        assertTrue(result.getMessage().startsWith("Salt reported an error:\nError: web2 -> Error: "
                + "JsonParsingError(\"No matching sls found for 'haproxy' in env 'base'\""), result.getMessage());

        Host host = run("state-badpillar.json");
        assertTrue(host.failed);
        // The pillar is rejected before the task runs, so no result is recorded at all.
        assertTrue(host.results.isEmpty());
        // a pillar holding a variable passes the validator and is parsed only when the task runs
        result = result(run("state-badpillar.json", "\\\"8080\\\"", "#{port}"), "30");
        // The escaped "8080" is swapped for "#{port}", so the pillar passes the validator and
        // fails only at run time, with code "30".
        assertEquals("The pillar is not valid JSON", result.getMessage());

        host = run("module-unknown.json");
        assertEquals("web1 -> [254] ''network.no_such_function' is not available.'"
                + "web2 -> [254] ''network.no_such_function' is not available.'", result(host, "20").getOutput());
        // Each minion's error return gives code "20", and one error line is recorded.
        assertEquals(List.of("Error: One or more minions failed\n"), host.errors);
        host = run("module.json", "L@web1,web2", "nosuch*");
        // A target that matches no minion gives empty output, code "20" and a job creation error.
        assertEquals("", result(host, "20").getOutput());
        assertEquals(List.of("Error: Job failed to create\n"), host.errors);

        // A wrong password ends with code "40".
        assertEquals("Could not connect or log in to the salt-api", result(run("module-badpassword.json"), "40").getMessage());
        // the auth module must name an AuthModule constant
        result(run("module.json", "\"auth\": \"\"", "\"auth\": \"pam\""), "40");
        assertEquals(0, salt.sessions());
    }
}
