/*
 * Runs the create request for one cluster and turns its outcome into a workflow result. execute
 * packs the step settings and credential into PksClusterDetails and calls PksUtils.createCluster.
 * It returns success, with the master IPs joined by commas, only when the returned status reports
 * a succeeded CREATE. Any other status, and any PKSValvonoException, becomes a failure result
 * built from the inherited errorCode, logMessage, comment and output fields.
 */
package com.valvono.plugin.pks.createpksk8scluster;

import com.valvono.plugin.pks.BasePksTask;
import com.valvono.plugin.pks.PksClusterDetails;
import com.valvono.plugin.pks.PksStepReturnCodes;
import com.valvono.plugin.pks.exception.PKSValvonoException;
import com.valvono.workflow.plugin.StepPluginTask;
import com.valvono.workflow.plugin.model.Credential;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task executed to create a VMware PKS cluster
 */
public class PksCreatePksK8sClusterTask extends BasePksTask {

    private final static Logger log = LoggerFactory.getLogger("pks.createk8scluster");
    private static final String PKS_API_CREATION_ERROR = "pksApiCreationError";

    /**
     * Localized success text resolved by the executor, which this task logs and returns as the
     * result message on success.
     */
    private final String successString;
    private final String planName;
    private final String numNodes;
    private final String domainName;
    private final String creationTimeout;

    public PksCreatePksK8sClusterTask(String successString, String clusterName, String pksApiServer, Credential creds,
                                      String planName, String numNodes, String domainName, String creationTimeout) {
        super(clusterName, pksApiServer, creds);
        this.planName = planName;
        this.numNodes = numNodes;
        this.domainName = domainName;
        this.successString = successString;
        this.creationTimeout = creationTimeout;
    }

    @Override
    public String getTaskName() {
        return getLabels().getLabel(CREATE_PKS_K8S_CLUSTER);
    }

    @Override
    public StepPluginTask.WorkflowTaskResult execute() {
        PksClusterDetails clusterDetails = new PksClusterDetails(getPksApiServer(), getClusterName(), planName, domainName, numNodes, creationTimeout, getCredentials());
        log.info("Start Create PKS Cluster Task for cluster {}", getClusterName());
        try {
            // Any status other than a succeeded CREATE is treated as a failure below, including
            // one still in progress.
            PksClusterStatus status = getPksUtils().createCluster(clusterDetails);
            if (status.isSucceeded()) {
                log.info(successString);
                String ips = masterIpsToString(status.getKubernetes_master_ips());
                return new StepPluginTask.WorkflowTaskResult(ips, PksStepReturnCodes.RC_SUCCESS, true, successString, "");
            }
            errorCode = PksStepReturnCodes.RC_CREATE_CLUSTER_FAILED;
            logMessage = getLabels().getLabel(PKS_API_CREATION_ERROR_WITH_DETAILS, getLogMessage(status));
        } catch (PKSValvonoException e) {
            log.error("Unable to Create PKS Cluster : {}", e.getLocalizedMessage());
            // The exception's return code becomes the result code. An unauthorized code is
            // reported as a connection problem and any other code gets the generic creation error,
            // with the exception message kept as the comment.
            errorCode = e.getReturnCode();
            // check for connection error
            if (PksStepReturnCodes.RC_UNAUTHORIZED.equals(errorCode)) {
                logMessage = getLabels().getLabel(PKS_API_CONNECTION_ERROR);
            } else {
                logMessage = getLabels().getLabel(PKS_API_CREATION_ERROR);
            }
            comment = e.getLocalizedMessage();
        }
        return new StepPluginTask.WorkflowTaskResult(output, errorCode, false, logMessage, comment);
    }

    /**
     * Picks the most specific failure text: the last action description if it has text, otherwise
     * the raw body, otherwise the status object's string form. A null status yields an empty
     * string.
     */
    private String getLogMessage(PksClusterStatus status) {
        if (status == null) {
            return "";
        }
        if (StringUtils.isNotEmpty(status.getLast_action_description())) {
            return status.getLast_action_description();
        } else {
            return status.getBody() == null ? status.toString() : status.getBody();
        }
    }

    /**
     * A comma is added only between entries, so an empty array gives an empty string and a single
     * address comes back unchanged.
     */
    private String masterIpsToString(String masterIps[]){
        StringBuilder ips = new StringBuilder();
        for(String ip: masterIps){
            if (ips.length() != 0){
                ips.append(",");
            }
            ips.append(ip);
        }
        return ips.toString();
    }
}
