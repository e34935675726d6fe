package com.valvono.plugin.k8s;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import io.fabric8.kubernetes.api.model.Cluster;
import io.fabric8.kubernetes.api.model.Config;
import io.fabric8.kubernetes.api.model.Context;
import io.fabric8.kubernetes.api.model.NamedCluster;
import io.fabric8.kubernetes.api.model.NamedContext;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that read a kubeconfig YAML string into a fabric8 Config and look up the server,
 * user and cluster of its current context.
 */
public class K8sConfigUtils {
	private static final Logger log = LoggerFactory.getLogger("wfplugins.k8s");
	private static ObjectMapper mapper;

	/* Private constructor, we don't want people trying to instantiate this */
	private K8sConfigUtils() {
	}

	/**
	 * Creates the YAML-backed mapper on first use and reuses that one instance afterwards.
	 */
	private static ObjectMapper getMapper() {
		if (mapper == null) {
			mapper = new ObjectMapper(new YAMLFactory());
		}
		return mapper;
	}

	/**
	 * Parse and mapping failures are logged, not thrown. The caller then gets the empty Config
	 * made here, so the result is never null.
	 */
	public static Config getConfig(String configString) {
		Config config = new Config();
		try {
			config = getMapper().readValue(configString, Config.class);
		} catch (JsonParseException e) {
			log.error("Error parsing managed system configuration", e);
		} catch (JsonMappingException e) {
			log.error("Error mapping  managed system configuration", e);
		} catch (IOException e) {
			log.error("Error configuring managed system configuration", e);
		}
		return config;
	}

	/**
	 * Compares 2 Kube Configs for equality, checking to see if all the elements of
	 * both configs are equal
	 * 
	 * @param oldConfig
	 * @param newConfig
	 * @return true if old and new are both equal
	 */
	public static boolean compareConfig(String oldConfig, String newConfig) {
		Config config1 = getConfig(oldConfig);
		Config config2 = getConfig(newConfig);
		// An unparseable string is compared as the empty default Config rather than raising an
		// error.
		return config1.equals(config2);
	}

	/**
	 * Compares 2 Kube Configs to see if they are both for the same server
	 * 
	 * @param oldConfig
	 * @param newConfig
	 * @return true if both servers are the same
	 */
	public static boolean compareServers(String oldConfig, String newConfig) {
		Config config1 = getConfig(oldConfig);
		Config config2 = getConfig(newConfig);
		// The result is false unless both configs list at least one cluster. Only then are the
		// current-context servers compared.
		return (!config1.getClusters().isEmpty() && !config2.getClusters().isEmpty())
				&& getServer(config1).equals(getServer(config2));
	}

	/**
	 * Gets the API server for this Kubeconfig
	 * 
	 * @param config
	 * @return the server of the current context's cluster, or an empty string if
	 *         none is found
	 */
	public static String getServer(Config config) {
		// The lookup chain is current-context name, then named context, then its cluster name,
		// then named cluster. A miss at any step gives "".
		String currentContext = config.getCurrentContext();
		if (currentContext != null && !currentContext.isEmpty()) {
			Context context = getContext(currentContext, config.getContexts());
			if (context != null) {
				Cluster cluster = getCluster(context.getCluster(), config.getClusters());
				if (cluster != null) {
					return cluster.getServer();
				}
			}
		}
		return "";
	}

	/**
	 * Returns the user of the current context. Gives "" when no current context is set or it is
	 * not listed.
	 */
	public static String getUsername(Config config) {
		String currentContext = config.getCurrentContext();
		if (currentContext != null && !currentContext.isEmpty()) {
			Context context = getContext(currentContext, config.getContexts());
			if (context != null) {
				return context.getUser();
			}
		}
		return "";
	}

	/**
	 * Same lookup as getServer, but returns the whole Cluster, or null when any step misses.
	 */
	public static Cluster getCurrentContextCluster(Config config) {
		String currentContext = config.getCurrentContext();
		if (currentContext != null && !currentContext.isEmpty()) {
			Context context = getContext(currentContext, config.getContexts());
			if (context != null) {
				return getCluster(context.getCluster(), config.getClusters());
			}
		}
		return null;
	}

	/**
	 * The first entry with a matching name wins, and later duplicates are ignored. Returns null
	 * when nothing matches.
	 */
	private static Context getContext(String name, List<NamedContext> contextList) {
		for (NamedContext context : contextList) {
			if (context.getName().equals(name)) {
				return context.getContext();
			}
		}
		return null;
	}

	/**
	 * The first entry with a matching name wins, and later duplicates are ignored. Returns null
	 * when nothing matches.
	 */
	private static Cluster getCluster(String name, List<NamedCluster> clusterList) {
		for (NamedCluster cluster : clusterList) {
			if (cluster.getName().equals(name)) {
				return cluster.getCluster();
			}
		}
		return null;
	}

}
