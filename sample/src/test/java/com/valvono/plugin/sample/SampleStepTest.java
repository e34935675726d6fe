/*
 * Runs the sample step through the stub step runner and checks what the host recorded, then checks
 * the validator on two data sets built in one reused map.
 */
package com.valvono.plugin.sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.valvono.plugin.sample.workflow.SampleStepValidator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import stubs.Host;
import stubs.StepRunner;

class SampleStepTest {

    @Test
    void sampleStepPublishesEventAndComments() throws Exception {
        Host host = StepRunner.run("scenarios/sample.json");

        assertFalse(host.failed);
        assertEquals(List.of("Scanning Virtual Machine: Web server 01"), host.events);
        // Each text has the ManagedObjectReference.toString form TYPE:displayName(id), so the step
        // logs the server and data center references themselves.
        assertEquals(List.of("Management Server: MANAGEMENTSERVER:aws-east(1000)",
                "Data Center: DATACENTER:us-east-1a(1003)"), host.comments);
        assertEquals("Succesfull", host.results.get(0).getOutput());
    }

    @Test
    void validatorReportsMissingAndBadLengthValues() {
        Map<String, String> data = new HashMap<>();
        data.put("KEY_TEXT1", "");
        data.put("KEY_TEXT2", "x".repeat(129));

        // An empty value and 129 characters both break the 1 to 128 rule, and absent keys give "is
        // required"; the list is compared in order.
        assertEquals(List.of("KEY_TEXT1 must be between 1 and 128 characters long",
                "KEY_TEXT2 must be between 1 and 128 characters long",
                "KEY_RADIO is required", "KEY_COMBO is required", "KEY_CHECK is required"),
                new SampleStepValidator().validate(data));

        data.remove("KEY_TEXT1");
        // 128 characters passes, so the upper bound is inclusive; empty radio and combo values and
        // "false" also pass, which leaves only the removed key.
        data.put("KEY_TEXT2", "x".repeat(128));
        data.put("KEY_RADIO", "");
        data.put("KEY_COMBO", "");
        data.put("KEY_CHECK", "false");
        assertEquals(List.of("KEY_TEXT1 is required"), new SampleStepValidator().validate(data));
    }
}
