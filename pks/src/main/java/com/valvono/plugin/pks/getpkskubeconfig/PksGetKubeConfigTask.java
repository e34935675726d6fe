/*
 * Fetches a cluster's kube config through PksUtils and turns the reply into a workflow task
 * result. A reply is accepted only when it parses as JSON with both kind and apiVersion fields.
 * Otherwise the raw reply becomes the output and the invalid-kubeconfig code is reported. A
 * PKSValvonoException keeps its return code, with the unauthorized code mapped to the
 * connection-error label, and security or I/O failures map to the general error code.
 */
package com.valvono.plugin.pks.getpkskubeconfig;

import com.valvono.plugin.pks.BasePksTask;
import com.valvono.plugin.pks.PksClusterDetails;
import com.valvono.plugin.pks.PksStepReturnCodes;
import com.valvono.plugin.pks.exception.PKSValvonoException;
import com.valvono.workflow.plugin.StepPluginTask;
import com.valvono.workflow.plugin.model.Credential;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PksGetKubeConfigTask extends BasePksTask {
	private static final Logger log = LoggerFactory.getLogger("pks.getkubeconfig");
	private static final String PKS_GET_KUBECONFIG_ERROR_WITH_DETAILS = "pksGetKubeconfigErrorWithDetails";
	private static final String PKS_GET_KUBECONFIG_ERROR = "pksGetKubeconfigError";
	private static final String GET_PKS_KUBE_CONFIG = "GET_PKS_KUBE_CONFIG";
	private static final String API_VERSION = "apiVersion";
	private static final String KIND = "kind";

	private final String successString;

	public PksGetKubeConfigTask(String successString, String clusterName, String pksApiServer, Credential creds) {
		super(clusterName, pksApiServer, creds);
		this.successString = successString;
	}

	@Override
	public String getTaskName() {
		return getLabels().getLabel(GET_PKS_KUBE_CONFIG);
	}

	@Override
	public StepPluginTask.WorkflowTaskResult execute() {
		log.info("Start Get PKS kube config Task for cluster {}", getClusterName());
		PksClusterDetails clusterDetails = new PksClusterDetails(getPksApiServer(), getClusterName(), getCredentials());

		try {
			//Output will be Kube Config in JSON format. In case of failure it will be Cli error message
			String kubeConfig = getPksUtils().getKubeConfig(clusterDetails);

			//Validate whether return value is valid kube config or error message from CLI
			if (validateKubeConfigResponse(kubeConfig)) {
				log.info(successString);
				// On success the kube config text itself is the step output, and the comment is
				// empty.
				return new StepPluginTask.WorkflowTaskResult(kubeConfig, PksStepReturnCodes.RC_SUCCESS, true, successString, "");
			}

			errorCode = PksStepReturnCodes.RC_INVALID_KUBECONF;
			// The raw reply is also passed to parseJsonErrorBody to fill in the details of this
			// label.
			logMessage = getLabels().getLabel(PKS_GET_KUBECONFIG_ERROR_WITH_DETAILS, parseJsonErrorBody(kubeConfig));
			output = kubeConfig;
		} catch (PKSValvonoException e) {
			log.error("Error running list cluster command.", e);
			errorCode = e.getReturnCode();
			if (PksStepReturnCodes.RC_UNAUTHORIZED.equals(errorCode)) {
				logMessage = getLabels().getLabel(PKS_API_CONNECTION_ERROR);
			} else {
				logMessage = getLabels().getLabel(PKS_GET_KUBECONFIG_ERROR);
			}
			// The exception's message goes into the comment, while the log message comes from the
			// labels.
			comment = e.getLocalizedMessage();
		} catch (KeyManagementException | NoSuchAlgorithmException | IOException e) {
			logMessage = e.getMessage();
			errorCode = PksStepReturnCodes.RC_GENERAL_ERROR;
		}

		log.error(logMessage);
		return new StepPluginTask.WorkflowTaskResult(output, errorCode, false, logMessage, comment);
	}

	private boolean validateKubeConfigResponse(String response) throws IOException {
		// Null or empty replies are rejected before any parsing.
		if (StringUtils.isEmpty(response))
			return false;

		JsonFactory factory = new JsonFactory();
		JsonParser parser = factory.createParser(response);
		ObjectMapper objectMapper = new ObjectMapper(new JsonFactory());
		JsonNode root = objectMapper.readTree(parser);
		// Example: a reply of {"kind":"Config","apiVersion":"v1"} passes, while a JSON error body
		// that lacks either field returns false.
		return root != null && (root.has(KIND) && root.has(API_VERSION));
	}
}
