package com.valvono.plugin.azure.getakskubeconfig;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Properties of the AKS access profile response, holding the base64 encoded kube config.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class K8sKubeConfigResponseProperties {

	/**
	 * This holds the base64-encoded kube config, which the task decodes. Unknown response fields
	 * are ignored.
	 */
	@JsonProperty("kubeConfig")
	private String kubeConfig;

	public String getKubeConfig() {
		return kubeConfig;
	}

	public void setKubeConfig(String kubeConfig) {
		this.kubeConfig = kubeConfig;
	}

}
