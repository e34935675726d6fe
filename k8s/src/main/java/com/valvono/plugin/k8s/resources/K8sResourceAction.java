/*
 * Lists the actions a resource task can run against each loaded resource.
 */
package com.valvono.plugin.k8s.resources;

public enum K8sResourceAction {

    CREATE_OR_UPDATE, CREATE, REMOVE, UPDATE
    
}
