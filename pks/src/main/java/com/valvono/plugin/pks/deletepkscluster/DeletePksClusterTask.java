/*
 * Runs the delete request for one cluster and maps the result. PksUtils.deleteCluster returns text
 * that counts as success when empty. Any non-empty text is treated as a JSON error body and parsed
 * into a detail for the localized delete error message. A PKSValvonoException ends the task with
 * its return code, a connection or generic error label, and the exception message as the comment.
 */
package com.valvono.plugin.pks.deletepkscluster;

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
 * A task executed to delete a VMware PKS cluster
 */
public class DeletePksClusterTask extends BasePksTask {

    private final static Logger log = LoggerFactory.getLogger("pks.deletek8scluster");
    private static final String PKS_API_DELETE_ERROR_UNKNOWN = "pksApiDeleteErrorUnknown";

    /**
     * Label key for the task name, looked up through the labels the executor sets.
     */
    protected static final String DELETE_PKS_K8S_CLUSTER = "DELETE_PKS_K8S_CLUSTER";
    protected static final String DELETE_ERROR = "pksApiDeleteError";

    private final String successString;

    public DeletePksClusterTask(String successString, String clusterName, String pksApiServer, Credential creds) {
        super(clusterName, pksApiServer, creds);
        this.successString = successString;
    }

    @Override
    public String getTaskName() {
        return getLabels().getLabel(DELETE_PKS_K8S_CLUSTER);
    }

    @Override
    public StepPluginTask.WorkflowTaskResult execute() {

        PksClusterDetails clusterDetails = new PksClusterDetails(getPksApiServer(), getClusterName(), getCredentials());
        log.info("Delete PKS Clusters Task for cluster {}", getClusterName());
        try {
            String output = getPksUtils().deleteCluster(clusterDetails);
            // Null and empty output both count as success, since isEmpty covers both cases.
            if (StringUtils.isEmpty(output)) {
                return new StepPluginTask.WorkflowTaskResult(output, PksStepReturnCodes.RC_SUCCESS, true, successString, "");
            } else {
                log.debug("Failed to delete PKS Cluster {} : {}", clusterDetails.getClusterName(), output);
                String errorDetail = parseJsonErrorBody(output);
                String message = getLabels().getLabel(DELETE_ERROR, errorDetail);
                // On failure the raw output is still returned as the result output, while the
                // parsed detail goes into the message.
                return new StepPluginTask.WorkflowTaskResult(output, PksStepReturnCodes.RC_DELETE_CLUSTER_FAILED, false, message, "");
            }
        } catch (PKSValvonoException e) {
            log.error("Error deleting PKS Cluster", e);
            // An unauthorized code is reported as a connection error; any other code uses the
            // unknown-delete-error label.
            errorCode = e.getReturnCode();
            // check for connection error
            if (PksStepReturnCodes.RC_UNAUTHORIZED.equals(errorCode)) {
                logMessage = getLabels().getLabel(PKS_API_CONNECTION_ERROR);
            } else {
                logMessage = getLabels().getLabel(PKS_API_DELETE_ERROR_UNKNOWN);
            }
            this.comment = e.getLocalizedMessage();
            return new StepPluginTask.WorkflowTaskResult("", errorCode, false, logMessage, comment);
        }
    }
}
