/*
 * Builds a Host from the scenario's objects in two passes: the first registers every object, so a
 * {"ref": name} property can name an object listed later; the second fills properties and reads
 * credential files. Reading a credential file replaces values in the map that Host already holds
 * for that object. Data passes through the UI backing and comes back into the step config. The
 * steps run in order: validation errors or an invalid target stop the run before the executor
 * runs. Tasks run one after another once executeStep returns. The loop re-reads the list size on
 * each pass, so a task added while the loop runs is also run.
 */
package stubs;

import com.valvono.events.model.ManagedObjectType;
import com.valvono.vlm.facade.model.workflow.WorkflowType;
import com.valvono.workflow.plugin.StepPluginExecutor;
import com.valvono.workflow.plugin.StepPluginTask;
import com.valvono.workflow.plugin.StepPluginUiBacking;
import com.valvono.workflow.plugin.StepPluginValidator;
import com.valvono.workflow.plugin.model.Credential;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;
import com.valvono.workflow.plugin.services.ObjectModel;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stand-in for the host program's part in running a workflow step: reads one JSON scenario, runs
 * the step's UI backing, validator, target check and executor, then the tasks it submitted, and
 * prints what the step reported. Exits 0 only when the step succeeded.
 *
 * <pre>
 * {"executor": class, "validator": class, "uiBacking": class, "workflowType": "COMMAND", "stepId": 1,
 *  "data": {key: value},
 *  "workflow" | "target" | "request": object,
 *  "objects": [object, ...],
 *  "systemCredential": {"username": u, "password": p},
 *  "variables": {name: value}}
 * object: {"id": n, "type": ManagedObjectType, "name": s, "displayName": s,
 *          "properties": {name: value, or {"ref": object name}, or a list of those},
 *          "credentials": {"authInfo.username": u, ..., or {"file": path relative to the scenario}}}
 * </pre>
 */
public class StepRunner {

    public static void main(String[] args) throws Exception {
        Host host = run(args[0]);
        host.print("step", host.failed ? "FAILED" : "SUCCEEDED");
        System.exit(host.failed ? 1 : 0);
    }

    public static Host run(String scenarioFile) throws Exception {
        JSONObject scenario;
        try (Reader in = new FileReader(scenarioFile)) {
            scenario = (JSONObject) new JSONParser().parse(in);
        }
        Host host = new Host();
        Map<String, JSONObject> specs = new HashMap<>();
        for (String role : new String[]{"workflow", "target", "request"}) {
            if (scenario.get(role) != null) {
                specs.put(role, (JSONObject) scenario.get(role));
            }
        }
        List<JSONObject> objects = new ArrayList<>(specs.values());
        if (scenario.get("objects") != null) {
            for (Object o : (JSONArray) scenario.get("objects")) {
                objects.add((JSONObject) o);
            }
        }
        for (JSONObject o : objects) {
            host.add((Long) o.get("id"), ManagedObjectType.valueOf((String) o.get("type")), (String) o.get("name"),
                    (String) o.get("displayName"), new HashMap<>(), (Map<String, Object>) o.get("credentials"));
        }
        File base = new File(scenarioFile).getAbsoluteFile().getParentFile();
        for (JSONObject o : objects) {
            Map<String, Object> props = host.properties.get(host.find((String) o.get("name")));
            if (o.get("properties") != null) {
                ((Map<String, Object>) o.get("properties")).forEach((k, v) -> props.put(k, resolve(host, v)));
            }
            if (o.get("credentials") != null) {
                ((Map<String, Object>) o.get("credentials")).replaceAll((k, v) -> fileText(base, v));
            }
        }
        if (scenario.get("variables") != null) {
            ((Map<String, Object>) scenario.get("variables")).forEach((k, v) -> host.variables.put(k, String.valueOf(v)));
        }
        JSONObject system = (JSONObject) scenario.get("systemCredential");
        if (system != null) {
            host.systemCredential = new Credential((String) system.get("username"), (String) system.get("password"));
        }

        Map<String, String> data = new HashMap<>();
        if (scenario.get("data") != null) {
            ((Map<String, Object>) scenario.get("data")).forEach((k, v) -> data.put(k, String.valueOf(v)));
        }
        if (scenario.get("uiBacking") != null) {
            StepPluginUiBacking ui = (StepPluginUiBacking) create(scenario.get("uiBacking"));
            ui.getData().putAll(data);
            ui.init(WorkflowType.valueOf((String) scenario.getOrDefault("workflowType", "COMMAND")));
            ui.dataLoaded();
            ui.getData().forEach((k, v) -> data.put(k, v == null ? null : String.valueOf(v)));
        }
        if (scenario.get("validator") != null) {
            List<String> errors = ((StepPluginValidator) create(scenario.get("validator"))).validate(data);
            for (String error : errors) {
                host.fail("validation error", error);
            }
            if (!errors.isEmpty()) {
                return host;
            }
        }

        StepPluginExecutor executor = (StepPluginExecutor) create(scenario.get("executor"));
        executor.setServices(host);
        WorkflowStepConfig config = new WorkflowStepConfig(data);
        ObjectModel objectModel = new ObjectModel(host);
        Map<String, ManagedObjectReferenceWithProperties> roles = new HashMap<>();
        specs.forEach((role, o) -> roles.put(role, objectModel.getObject(host.find((String) o.get("name")), null)));
        if (roles.get("target") != null && !executor.isValidTarget(roles.get("target"), config)) {
            host.fail("invalid target", String.valueOf(roles.get("target")));
            return host;
        }
        try {
            long stepId = scenario.get("stepId") != null ? (Long) scenario.get("stepId") : 1L;
            executor.executeStep(stepId, config, roles.get("workflow"), roles.get("target"), roles.get("request"));
        } catch (Exception e) {
            e.printStackTrace();
            host.fail("step failed", e.toString());
            return host;
        }
        for (int i = 0; i < host.submitted.size(); i++) {
            StepPluginTask task = host.submitted.get(i);
            host.print("task", task.getTaskName());
            try {
                host.taskEnded("task", task.execute());
            } catch (Exception e) {
                e.printStackTrace();
                host.fail("task failed", e.toString());
            }
        }
        return host;
    }

    private static Object resolve(Host host, Object value) {
        if (value instanceof JSONObject && ((JSONObject) value).get("ref") != null) {
            return host.find((String) ((JSONObject) value).get("ref"));
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object v : (JSONArray) value) {
                list.add(resolve(host, v));
            }
            return list;
        }
        return value;
    }

    /**
     * A credential given as {"file": path} is that file's text; the path is relative to the
     * scenario's folder (for files that a stand-in server writes, such as its kube config).
     */
    private static Object fileText(File base, Object value) {
        if (!(value instanceof JSONObject) || ((JSONObject) value).get("file") == null) {
            return value;
        }
        try {
            return new String(Files.readAllBytes(base.toPath().resolve((String) ((JSONObject) value).get("file"))),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Object create(Object className) throws ReflectiveOperationException {
        return Class.forName((String) className).getDeclaredConstructor().newInstance();
    }
}
