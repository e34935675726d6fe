/*
 * Holds the cluster state returned as JSON by the PKS API, bound by Jackson through the annotated
 * snake_case fields, with nested settings in PksClusterStatusParameters. Callers judge the outcome
 * of a create through isSucceeded and isInProgress, which read last_action and last_action_state
 * together, and take the cluster's master addresses from kubernetes_master_ips.
 */
package com.valvono.plugin.pks.createpksk8scluster;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.StringUtils;

/**
 * Unknown JSON properties are skipped instead of failing the read, so only the fields declared
 * below are bound.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PksClusterStatus {

    @JsonProperty("name")
    private String name;

    @JsonProperty("plan_name")
    private String plan_name;

    @JsonProperty("last_action")
    private String last_action;

    @JsonProperty("last_action_state")
    private String last_action_state;

    @JsonProperty("last_action_description")
    private String last_action_description;

    @JsonProperty("uuid")
    private String uuid;

    @JsonProperty("kubernetes_master_ips")
    private String[] kubernetes_master_ips;

    @JsonProperty("parameters")
    private PksClusterStatusParameters parameters;

    /**
     * Raw text used as the fallback failure message, both by getLogMessage here and by the create
     * task when no action description is present.
     */
    @JsonProperty("body")
    private String body;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlan_name() {
        return plan_name;
    }

    public void setPlan_name(String plan_name) {
        this.plan_name = plan_name;
    }

    public String getLast_action() {
        return last_action;
    }

    public void setLast_action(String last_action) {
        this.last_action = last_action;
    }

    public String getLast_action_state() {
        return last_action_state;
    }

    public void setLast_action_state(String last_action_state) {
        this.last_action_state = last_action_state;
    }

    public String getLast_action_description() {
        return last_action_description;
    }

    public void setLast_action_description(String last_action_description) {
        this.last_action_description = last_action_description;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String[] getKubernetes_master_ips() {
        return kubernetes_master_ips;
    }

    public void setKubernetes_master_ips(String[] kubernetes_master_ips) {
        this.kubernetes_master_ips = kubernetes_master_ips;
    }

    public PksClusterStatusParameters getParameters() {
        return parameters;
    }

    public void setParameters(PksClusterStatusParameters parameters) {
        this.parameters = parameters;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Both checks call equals on the constants, so null fields give false rather than an
     * exception. A state of "succeeded" for any action other than "CREATE" makes both isInProgress
     * and isSucceeded false.
     */
    public boolean isInProgress() {
        return "CREATE".equals(last_action) && "in progress".equals(last_action_state);
    }

    public boolean isSucceeded() {
        return "CREATE".equals(last_action) && "succeeded".equals(last_action_state);
    }

    /**
     * An empty or null body falls back to a fixed text, so the returned message is never empty.
     */
    public String getLogMessage() {
         return StringUtils.isNotEmpty(body)? body : "Failed to parse cluster state";
    }
}
