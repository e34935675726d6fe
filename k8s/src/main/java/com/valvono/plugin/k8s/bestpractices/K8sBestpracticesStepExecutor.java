/*
 * Schedules a best-practices scan of a Kubernetes management server. executeStep fetches the
 * stored kubeconfig blob for the target and hands it to a K8sBestpracticesTask submitted to the
 * task service. isValidTarget limits the step to management servers marked as type "K8S".
 */
package com.valvono.plugin.k8s.bestpractices;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.events.model.ManagedObjectType;
import com.valvono.workflow.plugin.StepPluginExecutor;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class K8sBestpracticesStepExecutor extends StepPluginExecutor {
	private static final Logger log = LoggerFactory.getLogger("wfplugins.k8s.bestpractices");

	@Override
	public void executeStep(long stepId, WorkflowStepConfig data, ManagedObjectReferenceWithProperties workflow,
			ManagedObjectReferenceWithProperties target, ManagedObjectReferenceWithProperties request)
			throws ValvonoException {
		log.info("Running K8 Best Practices scan on cluster {}", target.getName());

		// Fetch the stored kubeconfig used to connect to the cluster
		Map<String, Object> config = credentials.getServerCredentials(target, new String[] { "authInfo.authBlob" });

		// If no blob is stored, this is null, and the task then builds a default client instead of
		// one from the kubeconfig.
		String blob = (String) config.get("authInfo.authBlob");

		String successString = labels.getLabel("k8sBestpracticesSuccess");

		K8sBestpracticesTask task = new K8sBestpracticesTask(target, blob, successString, data, labels);

		// Nothing is scanned here. The rules run and the report is built later, when the submitted
		// task executes.
		this.tasks.submitTask(task);
	}

	@Override
	public boolean isValidTarget(ManagedObjectReference target, WorkflowStepConfig step) {
		// Checking the cheap type test first avoids looking up properties for objects that can't
		// qualify.
		if (target.getType() != ManagedObjectType.MANAGEMENTSERVER) {
			return false;
		}

		ManagedObjectReferenceWithProperties mo = this.objectModel.getObject(target,
				new String[] { "managementServerType" });
		// The constant is on the left, so a missing property gives false instead of a
		// NullPointerException.
		return ("K8S".equals(mo.getProperty("managementServerType")));
	}
}
