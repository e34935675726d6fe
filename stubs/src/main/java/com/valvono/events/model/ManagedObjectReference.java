package com.valvono.events.model;

import java.util.Objects;

/**
 * Stand-in for the host's SDK: a reference to one object of the host's object model, equal to
 * another when both name the same type and id.
 */
public class ManagedObjectReference {
    private final long id;
    private final ManagedObjectType type;
    private final String name;
    private final String displayName;

    public ManagedObjectReference(long id, ManagedObjectType type, String name, String displayName) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.displayName = displayName;
    }

    public long getId() {
        return id;
    }

    public ManagedObjectType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ManagedObjectReference && id == ((ManagedObjectReference) o).id
                && type == ((ManagedObjectReference) o).type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type);
    }

    @Override
    public String toString() {
        return type + ":" + displayName + "(" + id + ")";
    }
}
