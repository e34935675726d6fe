package com.valvono.workflow.plugin.services;

import com.valvono.events.model.ManagedObjectType;
import com.valvono.workflow.plugin.StepPluginTask;

import java.util.HashMap;
import java.util.Map;

import stubs.Host;

/**
 * Stand-in for the host's task service: queues submitted tasks (the step runner runs them after
 * the step) and adds management servers to the object model.
 */
public class Tasks {
    private final Host host;

    public Tasks(Host host) {
        this.host = host;
    }

    public void submitTask(StepPluginTask task) {
        host.submitted.add(task);
    }

    /**
     * The server's "configuration" property becomes its credential authInfo.authBlob.
     */
    public void addManagementServer(String type, String name, Map<String, Object> properties) {
        Map<String, Object> props = new HashMap<>(properties);
        props.put("managementServerType", type);
        Map<String, Object> creds = new HashMap<>();
        creds.put("authInfo.authBlob", properties.get("configuration"));
        host.add(null, ManagedObjectType.MANAGEMENTSERVER, name, name, props, creds);
        host.addedServers.add(name);
        host.print("server added", type + " " + name);
    }
}
