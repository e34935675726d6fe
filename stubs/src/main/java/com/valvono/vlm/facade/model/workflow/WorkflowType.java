package com.valvono.vlm.facade.model.workflow;

/**
 * Stand-in for the host's SDK: the kind of workflow a step is placed in.
 */
public enum WorkflowType {
    APPROVAL, COMPLETION, COMMAND
}
