package com.valvono.events.model;

/**
 * Stand-in for the host's SDK: the plain reference the host puts in object properties.
 */
public class SimpleManagedObjectReference extends ManagedObjectReference {

    public SimpleManagedObjectReference(long id, ManagedObjectType type, String name, String displayName) {
        super(id, type, name, displayName);
    }
}
