/*
 * Maps the nested "parameters" object of a PKS cluster status response, holding the master host,
 * worker proxy addresses, worker count and authorization mode as plain strings.
 */
package com.valvono.plugin.pks.createpksk8scluster;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Extra properties in the parameters object are ignored, so new fields in the response do not
 * break binding.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PksClusterStatusParameters {

    @JsonProperty("kubernetes_master_host")
    private String kubernetes_master_host;

    @JsonProperty("kubernetes_master_port")
    private String kubernetes_master_port;

    /**
     * Filled from a JSON array, and left null when the property is absent from the response.
     */
    @JsonProperty("worker_haproxy_ip_addresses")
    private String[] worker_haproxy_ip_addresses;

    /**
     * Kept as text even though it holds an instance count, so any numeric use has to parse it
     * first.
     */
    @JsonProperty("kubernetes_worker_instances")
    private String kubernetes_worker_instances;

    @JsonProperty("authorization_mode")
    private String authorization_mode;

    public String getKubernetes_master_host() {
        return kubernetes_master_host;
    }

    public void setKubernetes_master_host(String kubernetes_master_host) {
        this.kubernetes_master_host = kubernetes_master_host;
    }

    public String[] getWorker_haproxy_ip_addresses() {
        return worker_haproxy_ip_addresses;
    }

    public void setWorker_haproxy_ip_addresses(String[] worker_haproxy_ip_addresses) {
        this.worker_haproxy_ip_addresses = worker_haproxy_ip_addresses;
    }

    public String getKubernetes_worker_instances() {
        return kubernetes_worker_instances;
    }

    public void setKubernetes_worker_instances(String kubernetes_worker_instances) {
        this.kubernetes_worker_instances = kubernetes_worker_instances;
    }

    public String getAuthorization_mode() {
        return authorization_mode;
    }

    public void setAuthorization_mode(String authorization_mode) {
        this.authorization_mode = authorization_mode;
    }
}
