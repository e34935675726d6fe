/*
 * Tests the Azure run command step against AzureStandIn, which is started once with the app-1
 * secret and stopped after all tests. The Linux and Windows scenarios must succeed and place the
 * command's output in the host's comments. A command reporting failure must end with code 10 and
 * its stderr in the errors. A non-ARM target must fail without recording any result.
 */
package com.valvono.plugin.azureruncommand;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Host;
import stubs.StepRunner;
import stubs.azure.AzureStandIn;

/**
 * Runs the step against the Azure stand-in; the surefire settings map the Azure host names to it
 * and trust its certificate.
 */
class RunCommandTest {
    private static AzureStandIn azure;

    @BeforeAll
    static void startAzure() throws Exception {
        azure = new AzureStandIn(Map.of("app-1", "s3cret")).start(new File("target"));
    }

    @AfterAll
    static void stopAzure() {
        azure.stop();
    }

    @Test
    void commandRunsWithTheSystemCredentialOnLinuxAndWindows() throws Exception {
        Host linux = StepRunner.run("scenarios/linux.json");

        assertFalse(linux.failed);
        assertEquals("The command ran successfully", linux.results.get(0).getMessage());
        // On Linux the whole reply text, including the stdout and stderr section markers, is
        // expected as a single comment entry.
        assertEquals(List.of("Enable succeeded: \n[stdout]\nHello svc-runner\ndone\n\n[stderr]\n"), linux.comments);

        Host windows = StepRunner.run("scenarios/windows.json");

        assertFalse(windows.failed);
        assertEquals(List.of("Hello svc-runner\n"), windows.comments);
        // On Windows stdout becomes the comment, and the empty stderr still shows up as one empty
        // error entry.
        assertEquals(List.of(""), windows.errors);
    }

    @Test
    void failedCommandAndNonArmTargetFail() throws Exception {
        Host failed = StepRunner.run("scenarios/failed.json");

        assertTrue(failed.failed);
        assertEquals("10", failed.results.get(0).getCode());
        assertEquals("The command reported a failure status", failed.results.get(0).getMessage());
        // The error text is passed as the assertion message, so a mismatch shows what stderr held.
        assertTrue(failed.errors.get(0).contains("[stderr]\ndisk full"), failed.errors.get(0));

        Host notArm = StepRunner.run("scenarios/not-arm.json");

        assertTrue(notArm.failed);
        // No result at all is expected here, unlike the failed command, which reports code 10.
        assertTrue(notArm.results.isEmpty());
    }
}
