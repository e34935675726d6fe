/*
 * Runs one shell or PowerShell command on an EC2 instance through AWS Systems Manager and turns
 * the outcome into a workflow task result. The setters must supply labels, credentials, region,
 * instance ID, command text and OS family before execute is called. execute builds an SSM client
 * and a send request whose document follows the OS family. It sends the request, then polls the
 * invocation status every five seconds until a terminal status, an error or the poll limit ends
 * the wait. The send result is kept in a field so the polling helper can read its command ID, and
 * the client is shut down on every exit once built.
 */
package com.valvono.plugin.awsrunoscommand.task;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.simplesystemsmanagement.AWSSimpleSystemsManagement;
import com.amazonaws.services.simplesystemsmanagement.AWSSimpleSystemsManagementClientBuilder;
import com.amazonaws.services.simplesystemsmanagement.model.GetCommandInvocationRequest;
import com.amazonaws.services.simplesystemsmanagement.model.GetCommandInvocationResult;
import com.amazonaws.services.simplesystemsmanagement.model.SendCommandRequest;
import com.amazonaws.services.simplesystemsmanagement.model.SendCommandResult;
import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.plugin.awsrunoscommand.AWSGuestOSCommandConstants;
import com.valvono.workflow.plugin.StepPluginTask;
import com.valvono.workflow.plugin.services.Labels;
import com.valvono.workflow.plugin.services.Workflows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AWSGuestOSCommandTask implements StepPluginTask, AWSGuestOSCommandConstants {

    private static final Logger log = LoggerFactory.getLogger("wfplugins.awsrunoscommand.task");

    private Labels labels;
    private Workflows workflows;

    private String vmRemoteID;
    private String commandString;
    private String managedSystemName;
    private BasicAWSCredentials awsCredentials;
    private String targetRegion;
    private String osFamily;
    private AWSSimpleSystemsManagement awsClient;
    /**
     * Set by execute once the command is sent; updateCommandInvocationStatus reads its command ID,
     * so it must not run before a successful send.
     */
    private SendCommandResult updatedCmd;
    private SendCommandRequest cmd;

    // localised task name
    @Override
    public String getTaskName() {
        return labels.getLabel(I18N_TASK_NAME);
    }

    public WorkflowTaskResult execute() throws ValvonoException {
        // create an AWS SSM client using stored credentials and region
        awsClient = buildAWSClient(awsCredentials, targetRegion);
        try {
          // build the AWS command
          cmd = buildAWSCommand(vmRemoteID, commandString);
          //send the command for execution
          try {
            // Any failure to send, whatever its cause, is reported as the generic failure with
            // status code 1 rather than thrown.
            updatedCmd = awsClient.sendCommand(cmd);
          } catch (Exception e) {
            return buildTaskResult(I18N_FAILURE, 1, false);
          }
          //loop to track command status
          String commandStatus = updatedCmd.getCommand().getStatus();
          int loopCount = 0;
          // A null status, whether returned or set by the catch below, ends the loop, and so does
          // reaching MAX_LOOPS.
          while (commandStatus != null && loopCount < MAX_LOOPS) {
            loopCount++;
            try {
              // Each terminal status maps to its own failure label with code 1; only Success gives
              // code 0 and true.
              switch (commandStatus) {
                case COMMAND_DELIVERY_TIMEOUT:
                  return buildTaskResult(I18N_FAILURE_DELIVERY_TIMEOUT, 1, false);
                case COMMAND_EXECUTION_TIMEOUT:
                  return buildTaskResult(I18N_FAILURE_EXECUTION_TIMEOUT, 1, false);
                case COMMAND_CANCELED:
                  return buildTaskResult(I18N_FAILURE_CANCELED, 1, false);
                case COMMAND_UNDELIVERABLE:
                  return buildTaskResult(I18N_FAILURE_UNDELIVERABLE, 1, false);
                case COMMAND_TERMINATED:
                  return buildTaskResult(I18N_FAILURE_TERMINATED, 1, false);
                case COMMAND_FAILED:
                  return buildTaskResult(I18N_FAILURE_FAILED, 1, false);
                case COMMAND_SUCCESS:
                  return buildTaskResult(I18N_SUCCESS_SUCCESSFUL, 0, true);
                case COMMAND_PENDING:
                  // The new status is fetched before the sleep, so the switch sees it on the next
                  // pass, and the log shows the fetched value.
                  commandStatus = updateCommandInvocationStatus(commandStatus, vmRemoteID);
                  log.trace("Command status is {} on loop number {}, waiting for command to execute", commandStatus, loopCount);
                  //Wait for 5 seconds for the command and check status again
                  TimeUnit.SECONDS.sleep(5);
                  break;
                default:
                  //This case is for any other non-terminal command statuses
                  commandStatus = updateCommandInvocationStatus(commandStatus, vmRemoteID);
                  log.trace("Command status is {} (non-terminal state) on loop number {}, waiting for terminal state", commandStatus, loopCount);
                  //Wait for 5 seconds for the command and check status again
                  TimeUnit.SECONDS.sleep(5);
                  break;
              }
            } catch (Exception e) {
              // Any exception, including an interrupted sleep, ends the loop and reports the generic
              // failure; an interrupt stays set for the caller to see.
              if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
              }
              commandStatus = null;
            }
          }
          // Reached after a null status or after MAX_LOOPS passes with no terminal status; 721
          // passes of five seconds each come to about an hour.
          return buildTaskResult(I18N_FAILURE, 1, false);
        } finally {
          // Runs on every return above, including the early ones, so the client is released
          // whatever the outcome.
          awsClient.shutdown();
        }
      }

    /*
     * build WorkflowTaskResult from label key to identify status message
     */
    public WorkflowTaskResult buildTaskResult(String status, int statusCode, boolean success) {
        // The label text for the status key becomes both the result's message and its detail text;
        // code 1 with false marks failure, and 0 with true marks success.
        log.debug(labels.getLabel(status));
        return new WorkflowTaskResult(labels.getLabel(status), statusCode, success,
                labels.getLabel(status), null);
    }

    /*
     * Uses the current status and virtual machine remoteID to collect the command invocation status
     */
    public String updateCommandInvocationStatus(String currentStatus, String vmID) {
        // Asks for the invocation of the sent command on the given instance and returns its status
        // details, which the caller's switch compares with the status constants.
        try {
            GetCommandInvocationRequest invocRequest = new GetCommandInvocationRequest()
                    .withCommandId(updatedCmd.getCommand().getCommandId())
                    .withInstanceId(vmID);
            GetCommandInvocationResult results = awsClient.getCommandInvocation(invocRequest);
            return results.getStatusDetails();
        } catch (Exception e) {
            log.trace(labels.getLabel(I18N_COMMAND_STATUS_PENDING));
            // A failed lookup returns the status passed in, so a Pending or other non-terminal
            // status keeps the loop polling instead of ending it.
            return currentStatus;
        }
    }

    /*
     * Build a valid AWS SSM client for task use
     */
    public AWSSimpleSystemsManagement buildAWSClient(BasicAWSCredentials creds, String region) throws ValvonoException {
        try {
            AWSStaticCredentialsProvider credentialsProvider = new AWSStaticCredentialsProvider(creds);
            // Any builder failure is wrapped in a ValvonoException carrying the client-creation
            // label.
            return AWSSimpleSystemsManagementClientBuilder.standard()
                        .withCredentials(credentialsProvider)
                        .withRegion(region)
                        .build();
        } catch (Exception e) {
            log.debug(labels.getLabel(I18N_AWS_CREATE_CLIENT_FAILURE));
            throw new ValvonoException(e, labels.getLabel(I18N_AWS_CREATE_CLIENT_FAILURE));
        }
    }

    /*
     * Build a command for execution on a specific target, tries to match vCommander OS to agent requirement in AWS
     */
    public SendCommandRequest buildAWSCommand(String vmID, String cmdString) throws ValvonoException {
        SendCommandRequest command = new SendCommandRequest();
        Map<String, List<String>> parameters = new HashMap<String, List<String>>();
        List<String> commandsList = new ArrayList<String>();
        // The instance receives the command text as the single entry of the commands parameter
        // list.
        commandsList.add(cmdString);
        parameters.put("commands", commandsList);
        command.withComment(VCOMMANDER_COMMENT)
            .withInstanceIds(vmID)
            .withParameters(parameters);
        // The family match ignores case, so windows selects AWS-RunPowerShellScript. A null or any
        // other family falls through to the exception, so no request is returned without a
        // document name.
        if (OS_WINDOWS.equalsIgnoreCase(osFamily)) { //build a command for a Windows agent
            command.setDocumentName(WINDOWS_DOCUMENT);
            log.debug(labels.getLabel(I18N_EXECUTE_POWERSHELL_COMMAND));
        } else if ( OS_LINUX.equalsIgnoreCase(osFamily)) { //build a command for a Linux agent
            command.setDocumentName(LINUX_DOCUMENT);
            log.debug(labels.getLabel(I18N_EXECUTE_SHELL_COMMAND));
        } else {
            log.debug(labels.getLabel(I18N_UNSUPPORTED_OS_FAMILY));
            throw new ValvonoException(labels.getLabel(I18N_UNSUPPORTED_OS_FAMILY, vmRemoteID));
        }
        return command;
    }

    /**
    * No need to lock resources in this plugin
    */
   @Override
   public Map<ManagedObjectReference, Boolean> getLockableResources()
   {
       // A new empty map on each call, so the task declares no resources to lock.
       return new HashMap<ManagedObjectReference, Boolean>();
   }

   /**
    * No need to add any objects to returned list in this plugin
    */
   @Override
   public Collection<? extends ManagedObjectReference> getRelatedObjects()
   {
       // A new empty set on each call.
       return new HashSet<ManagedObjectReference>();
   }

   public void setLabels(Labels labels) {
       this.labels = labels;
    }

    public void setVmRemoteID(String vmRemoteID) {
        this.vmRemoteID = vmRemoteID;
    }

    public void setCommandString(String cmdString) {
        this.commandString = cmdString;
    }

    /**
     * The credentials object is built here, so execute uses whatever keys were passed in this
     * call.
     */
    public void setCredentials(String accessKey, String secretKey) {
        this.awsCredentials = new BasicAWSCredentials(accessKey, secretKey);
    }

    public void setWorkflow(Workflows workflows) {
        this.workflows = workflows;
    }

    public void setRegionName(String regionName) {
        this.targetRegion = regionName;
    }

    public void setOSFamily(String os) {
        this.osFamily = os;
    }
    
}
