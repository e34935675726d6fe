/*
 * Collects the messages and status codes from Azure Run Command statuses, sending each message to
 * stderr when its level is ERROR and to stdout otherwise. Callers fill it through the constructors
 * or append, then read the joined text and the error flag.
 */
package com.valvono.plugin.azureruncommand;

import com.microsoft.azure.management.compute.InstanceViewStatus;
import com.microsoft.azure.management.compute.StatusLevelTypes;

import java.util.ArrayList;
import java.util.List;

public class AzureResultWrapper {

    private List<String> stdOut = new ArrayList<>();
    private List<String> stdErr = new ArrayList<>();
    private List<String> code = new ArrayList<>();

    public AzureResultWrapper() {

    }

    public AzureResultWrapper(String message, String code, StatusLevelTypes level ) {
        this();
        if (level == StatusLevelTypes.ERROR) {
            stdErr.add(message);
        } else {
            stdOut.add(message);
        }
        this.code.add(code);
    }

    public AzureResultWrapper(String message, String code) {
        this();
        stdOut.add(message);
        this.code.add(code);
    }

    /**
     * Adds no status code, so a result built only this way never reports an error.
     */
    public AzureResultWrapper(String message) {
        this();
       stdOut.add(message);
    }

    public void append(AzureResultWrapper wrapped) {
        stdOut.addAll(wrapped.stdOut);
        stdErr.addAll(wrapped.stdErr);
        code.addAll(wrapped.code);
    }

    public void append(InstanceViewStatus unwrapped) {
        code.add(unwrapped.code());
        if (unwrapped.level() == StatusLevelTypes.ERROR) {
            stdErr.add(unwrapped.message());
        } else {
            stdOut.add(unwrapped.message());
        }
    }

    public String getStdOut() {
       // Messages are joined with no separator, so each message must carry its own line breaks.
       return String.join("", stdOut);
    }

    public String getStdErr() {
        return String.join("", stdErr);
    }

    public String getStatusCode() {
        return String.join(",", code);
    }

    public boolean hasError() {
        // True when any code lacks the substring "succeeded": codes ["x/succeeded", "x/failed"]
        // give true, and an empty code list gives false.
        return code.stream().anyMatch(v -> !v.contains(Constants.AZURE_SUCCESS_STATUS));
    }
}
