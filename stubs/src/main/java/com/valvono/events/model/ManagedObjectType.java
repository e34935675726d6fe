package com.valvono.events.model;

/**
 * Stand-in for the host's SDK: the types of the host's objects that the steps and the step
 * runner's scenarios use.
 */
public enum ManagedObjectType {
    VIRTUALMACHINE, MANAGEMENTSERVER, DEPLOYMENT_RECORD, DATACENTER, DATASTORE, WORKFLOW, REQUEST
}
