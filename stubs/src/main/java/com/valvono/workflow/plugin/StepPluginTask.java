package com.valvono.workflow.plugin;

import com.valvono.events.model.ManagedObjectReference;
import com.valvono.events.model.ValvonoException;

import java.util.Collection;
import java.util.Map;

/**
 * Stand-in for the host's SDK: work that a step submits to the host's task queue.
 */
public interface StepPluginTask {

    String getTaskName();

    WorkflowTaskResult execute() throws ValvonoException;

    Map<ManagedObjectReference, Boolean> getLockableResources();

    Collection<? extends ManagedObjectReference> getRelatedObjects();

    /**
     * What a task reports when it ends: its output, return code, success, message and details.
     */
    class WorkflowTaskResult {
        private final String output;
        private final String code;
        private final boolean success;
        private final String message;
        private final String details;

        public WorkflowTaskResult(String output, String code, boolean success) {
            this(output, code, success, null, null);
        }

        public WorkflowTaskResult(String output, int code, boolean success, String message, String details) {
            this(output, String.valueOf(code), success, message, details);
        }

        public WorkflowTaskResult(String output, String code, boolean success, String message, String details) {
            this.output = output;
            this.code = code;
            this.success = success;
            this.message = message;
            this.details = details;
        }

        public String getOutput() {
            return output;
        }

        public String getCode() {
            return code;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return "success=" + success + " code=" + code + " message=" + message + " details=" + details
                    + "\noutput:\n" + output;
        }
    }
}
