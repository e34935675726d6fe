/*
 * Jackson writes these three fields under their snake_case names as the create request's JSON
 * body. The class has only setters, so Java code fills it but never reads it back.
 */
package com.valvono.plugin.pks.createpksk8scluster;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * The body of the PKS API's create cluster request.
 */
public class PksCreateClusterRequest {

    @JsonProperty("name")
    private String name;

    @JsonProperty("plan_name")
    private String plan_name;

    /**
     * A free-form map whose values are written as given, such as the master host and the worker
     * count.
     */
    @JsonProperty("parameters")
    private Map<String, Object> parameters;

    public void setName(String name) {
        this.name = name;
    }

    public void setPlan_name(String plan_name) {
        this.plan_name = plan_name;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }
}
