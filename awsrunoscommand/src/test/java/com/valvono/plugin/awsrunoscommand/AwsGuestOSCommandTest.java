/*
 * Checks the AWS guest OS command step end to end. AwsStandIn is started once for the class from a
 * properties file and stopped after all tests. Each test runs a scenario file through StepRunner
 * and inspects the Host it returns. The run helper copies a scenario into target with text
 * replacements, so one scenario can cover several cases. It also captures standard output into
 * printed, so failure messages that appear only there can be asserted, which means printed always
 * belongs to the latest run call.
 */
package com.valvono.plugin.awsrunoscommand;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Host;
import stubs.StepRunner;
import stubs.aws.AwsStandIn;

class AwsGuestOSCommandTest {
    private static AwsStandIn aws;
    /**
     * Holds the output of the most recent run call only; each call overwrites it, so an assertion
     * on it must come right after the run it checks.
     */
    private String printed;

    @BeforeAll
    static void startStandIn() throws Exception {
        aws = AwsStandIn.start(new File("target/aws"), new File("scenarios/aws-world.properties"));
    }

    @AfterAll
    static void stopStandIn() {
        aws.stop();
    }

    /** Runs the scenario with its text changed by the from/to pairs given; keeps what the run printed. */
    private Host run(String scenario, String... replace) throws Exception {
        String text = Files.readString(Path.of("scenarios", scenario));
        // The replace array holds from/to pairs, so the loop steps by two; an odd count makes
        // replace[i + 1] throw ArrayIndexOutOfBoundsException. Each pair applies to the result of
        // the previous ones.
        for (int i = 0; i < replace.length; i += 2) {
            text = text.replace(replace[i], replace[i + 1]);
        }
        // The changed text goes under target with a run- prefix, so the scenario itself stays
        // unchanged; a later run of the same scenario overwrites this copy.
        Path file = Files.writeString(Path.of("target", "run-" + scenario), text);
        PrintStream out = System.out;
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // The autoflushing stream collects everything the step prints while it runs.
        System.setOut(new PrintStream(copy, true));
        try {
            return StepRunner.run(file.toString());
        } finally {
            // The finally block restores System.out even when the run throws, then echoes the
            // captured text so it still appears in the test log.
            System.setOut(out);
            printed = copy.toString();
            System.out.print(printed);
        }
    }

    @Test
    void linuxCommandRunsInTheRegionOfItsZone() throws Exception {
        Host host = run("linux.json");

        assertFalse(host.failed);
        assertEquals(List.of("Found the VM in AWS region eu-west-1"), host.comments);
        assertEquals("0", host.results.get(0).getCode());
        assertEquals("The command ran successfully", host.results.get(0).getOutput());
    }

    @Test
    void stepFailsWithoutCommandRegionOrKnownOsFamily() throws Exception {
        assertTrue(run("no-command.json").failed);
        assertTrue(printed.contains("No command to run was given"));

        Host host = run("no-region.json");
        // An empty submitted list shows that the step stopped before sending any command when no
        // region held the zone.
        assertTrue(host.failed && host.submitted.isEmpty());
        assertTrue(printed.contains("No AWS region holds the availability zone of VM web-01"));

        host = run("unsupported-os.json");
        assertTrue(host.failed && host.results.isEmpty());
        assertTrue(printed.contains("The OS family of instance i-0a1b2c3d4e5f60718 is neither Windows nor Linux"));
    }

    @Test
    void taskReportsFailedAndUnsentCommands() throws Exception {
        // a Linux instance given as Windows gets the PowerShell document, which fails there
        Host host = run("linux.json", "\"Linux\"", "\"Windows\"");
        // Exit code 1 with the failure text is the expected result of sending the PowerShell
        // document to a Linux instance.
        assertEquals("1", host.results.get(0).getCode());
        assertEquals("The command failed on the instance", host.results.get(0).getOutput());

        // With the instance id swapped for another, the task is expected to fail and to report
        // that the command could not be run.
        host = run("linux.json", "i-0a1b2c3d4e5f60718", "i-0123456789abcdef0");
        assertTrue(host.failed);
        assertEquals("The command could not be run on the instance", host.results.get(0).getOutput());
    }
}
