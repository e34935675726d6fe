/*
 * Runs the pause scenario and expects success with exactly one comment naming the workflow id.
 */
package com.valvono.plugin.pause;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.Host;
import stubs.StepRunner;

class PauseStepTest {

    @Test
    void pauseRecordsCommentWithWorkflowId() throws Exception {
        Host host = StepRunner.run("scenarios/pause.json");

        assertFalse(host.failed);
        assertEquals(List.of("Workflow 48213 paused"), host.comments);
    }
}
