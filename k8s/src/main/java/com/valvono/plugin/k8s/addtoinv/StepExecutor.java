/*
 * Adds a Kubernetes cluster to inventory as a management server. It checks that the name and
 * configuration are present, ending the step with a failure code on the first one that is blank.
 * If the configuration names an existing file, it reads the file first. It then registers the
 * server with type "K8S" and the configuration text as its only property.
 */
package com.valvono.plugin.k8s.addtoinv;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.workflow.plugin.StepPluginExecutor;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StepExecutor extends StepPluginExecutor {
	private static final Logger log = LoggerFactory.getLogger("wfplugins.k8s.addtoinv");

	@Override
	public void executeStep(long stepId, WorkflowStepConfig data, ManagedObjectReferenceWithProperties workflow,
			ManagedObjectReferenceWithProperties target, ManagedObjectReferenceWithProperties request)
			throws ValvonoException {
		log.info("Executing Add k8s to inventory");

		// The "server" value is used as the name of the new inventory entry, not as an address.
		String name = data.getDataAsString(Constants.KEY_SERVER, "");

		if (StringUtils.isBlank(name)) {
			workflows.workflowTaskComplete(stepId, "", StepReturnCodes.RC_NAME_REQUIRED, false,
					labels.getLabel(Constants.I18N_NO_NAME_MESSAGE), "");
			return;
		}

		String config = data.getDataAsString(Constants.KEY_CONFIGURATION, "");

		if (StringUtils.isBlank(config)) {
			workflows.workflowTaskComplete(stepId, "", StepReturnCodes.RC_KUBECONF_REQUIRED, false,
					labels.getLabel(Constants.I18N_NO_CONFIGURATION_MESSAGE), "");
			return;
		}

		// The configuration value has two forms. If a regular file exists at that path, its
		// contents replace the value. Otherwise the value is taken as the kubeconfig text itself,
		// so text that isn't a path falls through unchanged.
		File configFile = new File(config);

		if (configFile.exists() && configFile.isFile()) {
			// We got passed the config file - read it in
			log.debug("Using {} as file", config);
			try {
				// This decodes with the platform default charset.
				config = new String(Files.readAllBytes(configFile.toPath()));
			} catch (IOException e) {
				workflows.workflowTaskComplete(stepId, "", StepReturnCodes.RC_INVALID_KUBECONF, false,
						labels.getLabel(Constants.I18N_UNABLE_TO_READ_MESSAGE, e.getMessage()), "");
				return;
			}
		}

		Map<String, Object> properties = new HashMap<>();
		properties.put(Constants.KEY_CONFIGURATION, config);

		// "K8S" is the same string that K8sBestpracticesStepExecutor.isValidTarget compares
		// managementServerType against.
		tasks.addManagementServer("K8S", name, properties);
	}

	/**
	 * Always true, because the step creates a new object instead of acting on the target.
	 */
	@Override
	public boolean isValidTarget(ManagedObjectReference target, WorkflowStepConfig step) {
		// We don't care about the target here as we aren't operating on it
		return true;
	}

}
