package com.valvono.workflow.plugin.services;

import com.valvono.events.model.ManagedObjectReference;

import java.util.List;

import stubs.Host;

/**
 * Stand-in for the host's event service: records and prints the events a step publishes.
 */
public class Events {
    private final Host host;

    public Events(Host host) {
        this.host = host;
    }

    public void publishInfoEvent(ManagedObjectReference source, String message, List<?> arguments) {
        host.events.add(message);
        host.print("info event on " + source, message);
    }
}
