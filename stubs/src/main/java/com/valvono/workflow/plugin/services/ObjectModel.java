package com.valvono.workflow.plugin.services;

import com.valvono.events.model.ManagedObjectReference;
import com.valvono.events.model.ManagedObjectType;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.Host;

/**
 * Stand-in for the host's object model service, over the objects of the step runner's scenario.
 */
public class ObjectModel {
    private final Host host;

    public ObjectModel(Host host) {
        this.host = host;
    }

    /**
     * The object with only the named properties (all of them when names is null); null when the
     * object is unknown.
     */
    public ManagedObjectReferenceWithProperties getObject(ManagedObjectReference ref, String[] names) {
        Map<String, Object> all = host.properties.get(ref);
        if (all == null) {
            return null;
        }
        Map<String, Object> props = new HashMap<>(all);
        if (names != null) {
            props.keySet().retainAll(java.util.Arrays.asList(names));
        }
        return new ManagedObjectReferenceWithProperties(ref.getId(), ref.getType(), ref.getName(),
                ref.getDisplayName(), props);
    }

    /**
     * The objects of a type, from offset on, at most max of them (0: all). The stand-in applies no
     * filter or sort.
     */
    public Collection<ManagedObjectReference> getObjects(ManagedObjectType type, int max, int offset, String filter,
                                                         String sort) {
        List<ManagedObjectReference> found = new ArrayList<>();
        for (ManagedObjectReference ref : host.properties.keySet()) {
            if (ref.getType() == type) {
                found.add(ref);
            }
        }
        found = found.subList(Math.min(offset, found.size()), found.size());
        return max > 0 && max < found.size() ? found.subList(0, max) : found;
    }
}
