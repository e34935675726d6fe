package com.valvono.plugin.azure.getakskubeconfig;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * AKS access profile response; only its properties, holding the kube config, are read.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class K8sKubeConfigResponse {

	private K8sKubeConfigResponseProperties properties;

	public K8sKubeConfigResponseProperties getProperties() {
		return properties;
	}

	public void setProperties(K8sKubeConfigResponseProperties properties) {
		this.properties = properties;
	}
}
