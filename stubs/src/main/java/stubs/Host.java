package stubs;

import com.valvono.events.model.ManagedObjectReference;
import com.valvono.events.model.ManagedObjectType;
import com.valvono.events.model.SimpleManagedObjectReference;
import com.valvono.workflow.plugin.StepPluginTask;
import com.valvono.workflow.plugin.StepPluginTask.WorkflowTaskResult;
import com.valvono.workflow.plugin.model.Credential;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host program: the object model, credentials and variables of one step run, and
 * what the step reported, each printed as it comes.
 */
public class Host {
    public final Map<ManagedObjectReference, Map<String, Object>> properties = new LinkedHashMap<>();
    public final Map<ManagedObjectReference, Map<String, Object>> credentials = new HashMap<>();
    public final Map<String, String> variables = new HashMap<>();
    public Credential systemCredential;

    public final List<StepPluginTask> submitted = new ArrayList<>();
    public final List<String> comments = new ArrayList<>();
    public final List<String> errors = new ArrayList<>();
    public final List<String> events = new ArrayList<>();
    public final List<String> addedServers = new ArrayList<>();
    public final List<File> emails = new ArrayList<>();
    public final List<WorkflowTaskResult> results = new ArrayList<>();
    /** Whether the step failed: a validation error, an invalid target, an exception or a failed result. */
    public boolean failed;
    private long nextId = 1000;

    /**
     * Adds an object to the object model; a null id gets the next free one.
     */
    public SimpleManagedObjectReference add(Long id, ManagedObjectType type, String name, String displayName,
                                            Map<String, Object> props, Map<String, Object> creds) {
        SimpleManagedObjectReference ref = new SimpleManagedObjectReference(id != null ? id : nextId++, type, name,
                displayName != null ? displayName : name);
        properties.put(ref, props);
        if (creds != null) {
            credentials.put(ref, creds);
        }
        return ref;
    }

    public ManagedObjectReference find(String name) {
        for (ManagedObjectReference ref : properties.keySet()) {
            if (ref.getName().equals(name)) {
                return ref;
            }
        }
        throw new IllegalArgumentException("No object named " + name + " in the scenario");
    }

    public void taskEnded(String name, WorkflowTaskResult result) {
        results.add(result);
        failed |= !result.isSuccess();
        print(name + " result", result.toString());
    }

    public void fail(String what, String text) {
        failed = true;
        print(what, text);
    }

    public void print(String what, String text) {
        System.out.println("[" + what + "] " + text);
    }
}
