/*
 * Runs the best-practices rules against one cluster and turns the results into a JUnit-style XML
 * report. execute builds a client, loads the rules from the "rules_file" step data into a
 * K8sRuleResults collector, and runs them against the cluster. It then writes one testsuite per
 * object and one testcase per rule execution. Each failure path returns a result with empty output
 * and a code from K8sStepReturnCodes, and the client is closed on every path. The cluster
 * reference is also reported as the lockable and related resource.
 */
package com.valvono.plugin.k8s.bestpractices;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.plugin.k8s.K8sClientFactory;
import com.valvono.plugin.k8s.K8sStepReturnCodes;
import com.valvono.plugin.k8s.bestpractices.rules.K8sBestpracticesRules;
import com.valvono.workflow.plugin.StepPluginTask;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;
import com.valvono.workflow.plugin.services.Labels;
import com.fasterxml.jackson.databind.JsonMappingException;

import io.fabric8.kubernetes.client.DefaultKubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.utils.Pair;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class K8sBestpracticesTask implements StepPluginTask {
	private static final Logger log = LoggerFactory.getLogger("wfplugins.k8s.bestpractices");

	private final ManagedObjectReferenceWithProperties cluster;
	/**
	 * Kubeconfig text from the stored credentials. It may be null.
	 */
	private final String config;
	private final String successString;
	private final WorkflowStepConfig data;
	private final Labels labels;

	public K8sBestpracticesTask(ManagedObjectReferenceWithProperties cluster, String config, String successString,
			WorkflowStepConfig data, Labels labels) {
		this.cluster = cluster;
		this.config = config;
		this.data = data;
		this.successString = successString;
		this.labels = labels;
	}

	@Override
	public String getTaskName() {
		return "Kubernetes Best Practice Task";
	}

	@Override
	public WorkflowTaskResult execute() {
		log.info("Start Kubernetes Best Practice Task");
		// Build the kubernetes client
		KubernetesClient kubeClient;
		// With no stored kubeconfig, DefaultKubernetesClient is used instead of K8sClientFactory.
		if (this.config == null) {
			kubeClient = new DefaultKubernetesClient();
		} else {
			kubeClient = K8sClientFactory.buildClient(this.config);
		}

		StringBuilder output = new StringBuilder();
		try {
			// Step 1: Parse rules definition file
			String rulesInput = this.data.getDataAsString("rules_file");

			// The rules object writes into this collector while validating, and the report below
			// reads it afterwards.
			K8sRuleResults results = new K8sRuleResults();
			K8sBestpracticesRules rules = new K8sBestpracticesRules(rulesInput, this.labels, results);
			// A missing, unreadable or empty rules set ends the step with code "51" before the
			// cluster is touched.
			if (!rules.hasRules()) {
				return buildError("Provided rules file was invalid or contained no rules",
						K8sStepReturnCodes.RC_INVALID_RULES_FILE);
			}

			// Step 2: Validate the K8s cluster against the rules defined in the rules
			// definition file
			rules.validateK8sCluster(kubeClient);

			// Step 3: Convert the rules validation results into an output format that is
			// JUnit compliant
			output.append("<testsuites>");
			// Each key is an (object type, object name) pair. The type becomes the package
			// attribute and the name becomes the testsuite name. Suite order follows HashMap
			// iteration, so it isn't fixed.
			for (Map.Entry<Pair<String, String>, List<K8sRuleResults.RuleExecution>> entry : results.getRules()
					.entrySet()) {
				// For example, executions with [error only], [failure only] and [both] give
				// tests=3, errors=2, failures=2. skipped is always written as 0.
				Pair<Integer, Integer> errorsAndFailures = countErrorsAndFailures(entry.getValue());
				output.append("<testsuite package=\"").append(StringEscapeUtils.escapeXml(entry.getKey().getFirst()))
						.append("\" name=\"").append(StringEscapeUtils.escapeXml(entry.getKey().getSecond()))
						.append("\" tests=\"").append(entry.getValue().size()).append("\" errors=\"")
						.append(errorsAndFailures.getFirst()).append("\" failures=\"")
						.append(errorsAndFailures.getSecond()).append("\" skipped=\"").append(0).append("\">");
				for (K8sRuleResults.RuleExecution re : entry.getValue()) {
					output.append("<testcase name=\"").append(StringEscapeUtils.escapeXml(re.getRulename()))
							.append("\">");
					// A blank failure or error is left out. An execution with neither becomes a
					// passing testcase, and one with both gets both elements.
					if (StringUtils.isNotBlank(re.getFailure())) {
						// Double quotes become single quotes before XML escaping, so the message
						// text is not filled with &quot; entities.
						output.append("<failure message=\"")
								.append(StringEscapeUtils.escapeXml(re.getFailure().replaceAll("\"", "'")))
								.append("\"></failure>");
					}
					if (StringUtils.isNotBlank(re.getError())) {
						output.append("<error message=\"")
								.append(StringEscapeUtils.escapeXml(re.getError().replaceAll("\"", "'")))
								.append("\"></error>");
					}
					output.append("</testcase>\n");
				}
				output.append("</testsuite>\n");
			}
			output.append("</testsuites>");
		} catch (IOException e) {
			return buildError(String.format("Failed to read RULE template file: %s", e.getMessage()),
					K8sStepReturnCodes.RC_RULES_FILE_UNABLE_TO_READ);
		} catch (ValvonoException e) {
			return buildError(e.getMessage(), K8sStepReturnCodes.RC_GENERAL_ERROR);
		} catch (KubernetesClientException e) {
			// When the client failed while mapping JSON, the cause's message is used, so the step
			// shows the mapping problem instead of the wrapper text.
			if (e.getCause() instanceof JsonMappingException) {
				return buildError(e.getCause().getMessage(), K8sStepReturnCodes.RC_GENERAL_ERROR);
			} else {
				return buildError(e.getMessage(), K8sStepReturnCodes.RC_GENERAL_ERROR);
			}
		} finally {
			// This finally block runs even on the early return for an invalid rules file, so the
			// client is closed on every exit.
			kubeClient.close();
		}

		log.info(this.successString);
		return new WorkflowTaskResult(output.toString(), K8sStepReturnCodes.RC_SUCCESS, true,
				"Best Practices Report successfuly generated", "");
	}

	/**
	 * Failure results carry empty output, false as their flag, and the same message for both the
	 * log and the result.
	 */
	private WorkflowTaskResult buildError(String message, String code) {
		log.error(message);
		return new WorkflowTaskResult("", code, false, message, "");
	}

	/**
	 * Error and failure are counted on their own, so one execution can add to both totals.
	 */
	private Pair<Integer, Integer> countErrorsAndFailures(List<K8sRuleResults.RuleExecution> rules) {
		int errors = 0;
		int failures = 0;
		for (K8sRuleResults.RuleExecution re : rules) {
			if (StringUtils.isNotBlank(re.getError())) {
				errors++;
			}
			if (StringUtils.isNotBlank(re.getFailure())) {
				failures++;
			}
		}
		return new Pair<>(errors, failures);
	}

	@Override
	public Map<ManagedObjectReference, Boolean> getLockableResources() {
		Map<ManagedObjectReference, Boolean> lockables = new HashMap<>();
		// Only the target cluster is listed, with the flag true.
		lockables.put(this.cluster, true);
		return lockables;
	}

	@Override
	public Collection<? extends ManagedObjectReference> getRelatedObjects() {
		return Arrays.asList(this.cluster);
	}
}
