package com.valvono.plugin.k8s;

import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.DefaultKubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClient;

/**
 * Builds fabric8 clients from the kube config text that a K8S management server stores as its
 * credential authInfo.authBlob.
 */
public class K8sClientFactory {

	/* Private constructor, we don't want people trying to instantiate this */
	private K8sClientFactory() {
	}

	/**
	 * A client for the server, user and namespace of the kube config's current context. Bad
	 * config text surfaces as a KubernetesClientException (unchecked).
	 */
	public static KubernetesClient buildClient(String kubeconfig) {
		return new DefaultKubernetesClient(Config.fromKubeconfig(null, kubeconfig, null));
	}
}
