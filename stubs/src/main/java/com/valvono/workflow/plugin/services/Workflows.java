package com.valvono.workflow.plugin.services;

import stubs.Host;

/**
 * Stand-in for the host's workflow service: records and prints the comments, errors and step end
 * that a step reports.
 */
public class Workflows {
    private final Host host;

    public Workflows(Host host) {
        this.host = host;
    }

    public void recordComment(String text, boolean error) {
        (error ? host.errors : host.comments).add(text);
        host.print(error ? "error comment" : "comment", text);
    }

    public void recordError(String text) {
        recordComment(text, true);
    }

    /**
     * Ends the step with a result, without a task.
     */
    public void workflowTaskComplete(long stepId, String output, String code, boolean success, String message,
                                     String details) {
        host.taskEnded("step " + stepId + " end", new com.valvono.workflow.plugin.StepPluginTask.WorkflowTaskResult(
                output, code, success, message, details));
    }
}
