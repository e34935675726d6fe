/*
 * Lists clusters through PksUtils and returns the API reply as the step output. Only
 * PKSValvonoException is caught. Its return code becomes the result code, the unauthorized code
 * selects the connection-error label and any other code the list-error label, and the exception
 * message becomes the comment.
 */
package com.valvono.plugin.pks.listpksclusters;

import com.valvono.plugin.pks.BasePksTask;
import com.valvono.plugin.pks.PksClusterDetails;
import com.valvono.plugin.pks.PksStepReturnCodes;
import com.valvono.plugin.pks.exception.PKSValvonoException;
import com.valvono.workflow.plugin.StepPluginTask;
import com.valvono.workflow.plugin.model.Credential;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PksListClustersTask extends BasePksTask {
	private static final String PKS_API_LIST_ERROR = "pksApiListError";
	private static final Logger log = LoggerFactory.getLogger("pks.listk8scluster");

	private final String successString;

	public PksListClustersTask(String successString, String clusterName, String pksApiServer, Credential creds) {
		super(clusterName, pksApiServer, creds);
		this.successString = successString;
	}

	@Override
	public String getTaskName() {
		return getLabels().getLabel(LIST_PKS_K8S_CLUSTER);
	}

	@Override
	public StepPluginTask.WorkflowTaskResult execute() {
		// The cluster name is passed on even when it is empty; only the log line below treats that
		// case differently.
		PksClusterDetails clusterDetails = new PksClusterDetails(getPksApiServer(), getClusterName(), getCredentials());
		String reply;

        if (StringUtils.isEmpty(getClusterName()))
			log.info("List PKS Clusters Task for ALL clusters");
		else
			log.info("List PKS Clusters Task for cluster {}", getClusterName());

		try {
			reply = getPksUtils().listCluster(clusterDetails);
			// The API's reply is returned unparsed as the step output.
			return new WorkflowTaskResult(reply, PksStepReturnCodes.RC_SUCCESS, true, successString, "");
		} catch (PKSValvonoException e) {
			log.error("Error running list cluster command. ", e);
			errorCode = e.getReturnCode();
			// Unauthorized is checked first, so credential problems are reported with the
			// connection-error label rather than the listing label.
			if (PksStepReturnCodes.RC_UNAUTHORIZED.equals(errorCode)) {
				logMessage = getLabels().getLabel(PKS_API_CONNECTION_ERROR);
			} else {
				logMessage = getLabels().getLabel(PKS_API_LIST_ERROR);
			}
			// A failed listing yields an empty output, not a partial reply.
			reply = "";
			comment = e.getLocalizedMessage();
			return new WorkflowTaskResult(reply, errorCode, false, logMessage, comment);
		}
	}
}
