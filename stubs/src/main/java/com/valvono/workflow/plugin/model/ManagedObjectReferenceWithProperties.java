package com.valvono.workflow.plugin.model;

import com.valvono.events.model.ManagedObjectReference;
import com.valvono.events.model.ManagedObjectType;

import java.util.Map;

/**
 * Stand-in for the host's SDK: an object reference together with the properties the host read
 * for it.
 */
public class ManagedObjectReferenceWithProperties extends ManagedObjectReference {
    private final Map<String, Object> properties;

    public ManagedObjectReferenceWithProperties(long id, ManagedObjectType type, String name, String displayName,
                                                Map<String, Object> properties) {
        super(id, type, name, displayName);
        this.properties = properties;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }
}
