/*
 * Runs two XSLT step scenarios: one that turns JUnit XML text into an HTML report with the default
 * stylesheet, and one that names a stylesheet that does not exist.
 */
package com.valvono.plugin.xslt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvono.workflow.plugin.StepPluginTask.WorkflowTaskResult;

import org.junit.jupiter.api.Test;

import stubs.Host;
import stubs.StepRunner;

class XsltStepTest {

    @Test
    void junitXmlTextBecomesHtmlReportWithDefaultStylesheet() throws Exception {
        Host host = StepRunner.run("scenarios/report-text.json");

        assertFalse(host.failed);
        String html = host.results.get(0).getOutput();
        assertTrue(html.contains("<title>Unit Test Results.</title>"), html);
        // Names taken from the input XML must be carried into the HTML.
        assertTrue(html.contains("SmokeTest") && html.contains("answers"), html);
    }

    @Test
    void missingStylesheetFailsNamingIt() throws Exception {
        Host host = StepRunner.run("scenarios/missing-stylesheet.json");

        assertTrue(host.failed);
        WorkflowTaskResult result = host.results.get(0);
        assertFalse(result.isSuccess());
        // The message is compared exactly, trailing space included.
        assertEquals("Specified stylesheet [scenarios/none.xsl] does not exist ", result.getOutput());
    }
}
