package com.valvono.workflow.plugin.services;

import com.valvono.events.model.ManagedObjectReference;
import com.valvono.events.model.ValvonoException;
import com.valvono.workflow.plugin.model.Credential;

import java.util.HashMap;
import java.util.Map;

import stubs.Host;

/**
 * Stand-in for the host's credential service: the system credential and the management servers'
 * credentials of the step runner's scenario.
 */
public class Credentials {
    private final Host host;

    public Credentials(Host host) {
        this.host = host;
    }

    public Credential getSystemCredential() {
        return host.systemCredential;
    }

    /**
     * The named credential fields of the management server that ref is, or that its
     * managementServer property names.
     */
    public Map<String, Object> getServerCredentials(ManagedObjectReference ref, String[] keys) throws ValvonoException {
        Map<String, Object> creds = host.credentials.get(ref);
        Map<String, Object> props = host.properties.get(ref);
        if (creds == null && props != null && props.get("managementServer") instanceof ManagedObjectReference) {
            creds = host.credentials.get(props.get("managementServer"));
        }
        if (creds == null) {
            throw new ValvonoException("No credentials for " + ref);
        }
        Map<String, Object> found = new HashMap<>();
        for (String key : keys) {
            if (creds.containsKey(key)) {
                found.put(key, creds.get(key));
            }
        }
        return found;
    }
}
