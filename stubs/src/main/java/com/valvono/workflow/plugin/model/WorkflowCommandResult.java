package com.valvono.workflow.plugin.model;

/**
 * Stand-in for the host's SDK: the output and exit code of a command; code 0 is success.
 */
public class WorkflowCommandResult {
    private final String output;
    private final int code;

    public WorkflowCommandResult(String output, int code) {
        this.output = output;
        this.code = code;
    }

    public String getOutput() {
        return output;
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public String toString() {
        return "WorkflowCommandResult[code=" + code + ", output=" + output + "]";
    }
}
