package com.valvono.plugin.awsrunoscommand.workflow;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.AvailabilityZone;
import com.amazonaws.services.ec2.model.DescribeAvailabilityZonesResult;
import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.events.model.ManagedObjectType;
import com.valvono.events.model.SimpleManagedObjectReference;
import com.valvono.plugin.awsrunoscommand.AWSGuestOSCommandConstants;
import com.valvono.plugin.awsrunoscommand.task.AWSGuestOSCommandTask;
import com.valvono.workflow.plugin.StepPluginExecutor;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gathers inputs, credentials, instance id, region and OS, then hands the work to
 * AWSGuestOSCommandTask; labels, workflows, objectModel, credentials and tasks are inherited
 * fields.
 */
public class AWSGuestOSCommandExecutor extends StepPluginExecutor implements AWSGuestOSCommandConstants {

    private static final Logger log = LoggerFactory.getLogger("wfplugins.awsrunoscommand.workflow");

    private String commandString;
    private ManagedObjectReferenceWithProperties managedSystem;
    private Map<String,Object> creds;
    private String awsAccessKey;
    private String awsSecretKey;
    private Map<String,String> credentialMap;

    public boolean isValidTarget(ManagedObjectReference target, WorkflowStepConfig wfData) {
        // Only virtual machines are accepted; null is rejected.
        return target != null && target.getType() == ManagedObjectType.VIRTUALMACHINE;
    }

    /**
     * Order matters: managedSystem must be set before retrieveCredentials and
     * createAWSCredentialsProvider, which read that field. Any failure throws before a task is
     * submitted.
     */
    public void executeStep(long wfStepId, WorkflowStepConfig wfData, ManagedObjectReferenceWithProperties workflowID, ManagedObjectReferenceWithProperties vmTarget, ManagedObjectReferenceWithProperties requestID) throws ValvonoException {
        
        String targetAVZone = null;
        String regionToTarget = null;

        // retrieve user input from Epoch UI
        commandString = retrieveCommandString(wfData);
        // retrieve the managed system that the VM is assigned to
        managedSystem = retrieveManagedSystem(vmTarget);
        // retrieve the Access Key and Secret Key stored on the Managed System that controls the VM
        credentialMap = retrieveCredentials();
        awsAccessKey = credentialMap.get(ACCESS_KEY);
        awsSecretKey = credentialMap.get(SECRET_KEY);
        // create AWSCredentialsProvider using user's credentials
        AWSStaticCredentialsProvider credentialsProvider = createAWSCredentialsProvider(awsAccessKey, awsSecretKey);
        // retrieve the AWS Remote ID - this is needed as the target VMs identifier to execute the command on
        String vmRemoteID = retrieveRemoteIDProperty(vmTarget);
        //retrieve the Availability Zone of the VM.
        //This will be used as part of the process to identify the correct region for the EC2 client
        targetAVZone = retrieveAVZoneProperty(vmTarget);
        // search all AWS regions for the one containing the VM's availability zone
        List<Region> regions = getAllAWSRegions();
        // Makes live EC2 calls against every known region, so cost grows with the region count.
        regionToTarget = identifyRegionOfInteres(regions, credentialsProvider, targetAVZone, vmTarget);
        // we also need to check if the VMs OS is Linux or Windows
        String osFamily = retrieveOSFamilyProperty(vmTarget);
        // workflow task to be executed on AWS
        AWSGuestOSCommandTask task;
        try {
            task = new AWSGuestOSCommandTask();
            task.setLabels(labels);
            task.setCredentials(awsAccessKey, awsSecretKey);
            task.setCommandString(commandString);
            task.setVmRemoteID(vmRemoteID);
            task.setOSFamily(osFamily);
            task.setWorkflow(workflows);
            task.setRegionName(regionToTarget);
        } catch (Exception e) {
            log.trace(labels.getLabel(I18N_ERROR_BUILDING_TASK, e.toString()), e);
            throw new ValvonoException(e, labels.getLabel(I18N_ERROR_BUILDING_TASK, e.toString()));
        }
        // if no errors submit the task
        try {
            tasks.submitTask(task);
        } catch (Exception e) {
            log.trace(labels.getLabel(I18N_ERROR_STARTING_TASK, e.toString()), e);
            throw new ValvonoException(e, labels.getLabel(I18N_ERROR_STARTING_TASK, e.toString()));
        }
    }

    /*
    *  Find the AWS region that houses the selected virtual machine
    */
    public String identifyRegionOfInteres(List<Region> allRegions, AWSStaticCredentialsProvider sCreds, String targetAVZone, ManagedObjectReferenceWithProperties vmTarget) throws ValvonoException {
        
        String targetRegion = null;

        // break leaves only the zone loop, so later regions are still queried and a later match
        // would overwrite targetRegion.
        for (Region region : allRegions) {
            try {
                AmazonEC2 ec2 = AmazonEC2ClientBuilder.standard()
                    .withRegion(region.getName())
                    .withCredentials(sCreds)
                    .build();
                DescribeAvailabilityZonesResult zones_response;
                try {
                    zones_response = ec2.describeAvailabilityZones();
                } finally {
                    ec2.shutdown();
                }
                for (AvailabilityZone zone : zones_response.getAvailabilityZones()) {
                    // A null targetAVZone throws here in every region; each is caught, and the
                    // search ends in the no-region error.
                    if (targetAVZone.equals(zone.getZoneName())) { 
                        targetRegion = region.getName();
                        workflows.recordComment(labels.getLabel(I18N_FOUND_REGION, targetRegion), false);
                        break;
                    }
                }
            } catch (Exception e) {
                // A region these credentials cannot query is only traced, so the search goes on.
                log.trace(labels.getLabel(I18N_ERROR_LOADING_REGION, region.getName()), e);
            }
        }

        // Reached when no queried region lists the zone.
        if (targetRegion == null) {
            log.debug(labels.getLabel(I18N_NO_REGION, vmTarget.getName()));
            throw new ValvonoException(labels.getLabel(I18N_NO_REGION, vmTarget.getName()));
        }

        return targetRegion;

    }

    /*
    *  Get all regions available to AWS
    */
    public List<Region> getAllAWSRegions() throws ValvonoException {

        try {
            // This is the SDK's region metadata, not a list fetched from the account.
            return RegionUtils.getRegions();
        } catch (Exception e) {
            log.trace(labels.getLabel(I18N_NO_REGIONS), e);
            throw new ValvonoException(e, labels.getLabel(I18N_NO_REGIONS));
        }

    }

    /*
    * Retrieve the OS Family property from the Virtual Machine as a string
    */
    public String retrieveOSFamilyProperty(ManagedObjectReferenceWithProperties vmTarget) throws ValvonoException {

        try {
            // Reloads the VM with osFamily requested; a non-String value fails the cast and is
            // rethrown.
            return (String) objectModel.getObject(vmTarget, new String[] {OS_FAMILY}).getProperty(OS_FAMILY);
        } catch (Exception e) {
            log.debug(labels.getLabel(I18N_NO_OS_FAMILY, vmTarget.getName()), e);
            throw new ValvonoException(e, labels.getLabel(I18N_NO_OS_FAMILY, vmTarget.getName()));
        }
        
    }

    /*
    * Retrieve the Availability Zone property from the Virtual Machine
    */
    public String retrieveAVZoneProperty(ManagedObjectReferenceWithProperties vmTarget) throws ValvonoException {

        try {
            // The datacenter's display name is used as the availability zone and must equal the
            // EC2 zone name exactly, for example "us-east-1a".
            return ((SimpleManagedObjectReference) vmTarget.getProperty(DATACENTER)).getDisplayName();
        } catch (Exception e) {
            log.debug(labels.getLabel(I18N_NO_AZ, vmTarget.getName()), e);
            throw new ValvonoException(e, labels.getLabel(I18N_NO_AZ, vmTarget.getName()));
        }
        
    }

    /*
    * Retrieve the Remote ID property from the Virtual Machine
    */
    public String retrieveRemoteIDProperty(ManagedObjectReferenceWithProperties vmTarget) throws ValvonoException {

        try {
            // A missing remoteId makes toString throw, which is rethrown as no-target.
            return vmTarget.getProperty("remoteId").toString();
        } catch (Exception e) {
            log.debug(labels.getLabel(I18N_NO_VM_TARGET), e);
            throw new ValvonoException(e, labels.getLabel(I18N_NO_VM_TARGET));
        }
        
    }

    /**
    * Create Basic Credentials for AWS
    */
    public AWSStaticCredentialsProvider createAWSCredentialsProvider(String aKey, String sKey) throws ValvonoException {

        try {
            BasicAWSCredentials awsCreds = new BasicAWSCredentials(aKey, sKey);
            return new AWSStaticCredentialsProvider(awsCreds);
        } catch (Exception e) {
            log.debug(labels.getLabel(I18N_NO_CREDENTIALS, managedSystem.getName()), e);
            throw new ValvonoException(e, labels.getLabel(I18N_NO_CREDENTIALS, managedSystem.getName()));
        }

    }

    /**
    * Request the Command String user input from Epoch's UI
    */
    public String retrieveCommandString(WorkflowStepConfig wfData) throws ValvonoException {
        
        // An empty string passes the check; only null is rejected.
        String command = wfData.getDataAsString(COMMAND_STRING);

        if (command == null) {
            log.debug(labels.getLabel(I18N_NO_COMMAND_STRING));
            throw new ValvonoException(labels.getLabel(I18N_NO_COMMAND_STRING));
        } else {
            return command;
        }
    }

    /**
    * Retrieve the managed system that controls the VM
    */
    public ManagedObjectReferenceWithProperties retrieveManagedSystem(ManagedObjectReferenceWithProperties vmTarget) throws ValvonoException {

        // A null result stops the step. The returned object is stored in managedSystem and passed
        // to getServerCredentials.
        ManagedObjectReferenceWithProperties managedObj = objectModel.getObject(vmTarget,new String[] {MANAGEMENT_SERVER});
        if ( managedObj == null) {
            log.debug(labels.getLabel(I18N_NO_MANAGED_SYSTEM, vmTarget.getName()));
            throw new ValvonoException(labels.getLabel(I18N_NO_MANAGED_SYSTEM, vmTarget.getName()));
        } else {
            return managedObj;
        }
    }

    /**
    * Retrieve the credentials stored on Epoch for the Managed system that controls the target VM
    */
    public Map<String, String> retrieveCredentials() throws ValvonoException {

        try {
            // The username holds the access key and the password holds the secret key; a missing
            // entry makes toString throw.
            Map<String,Object> managedSystemCredentialsMap = credentials.getServerCredentials(managedSystem,
                new String[] {"authInfo.username", "authInfo.password"});
            Map<String,String> keys = new HashMap<String,String>();
            keys.put(ACCESS_KEY, managedSystemCredentialsMap.get("authInfo.username").toString());
            keys.put(SECRET_KEY, managedSystemCredentialsMap.get("authInfo.password").toString());
            return keys;
        } catch (Exception e) {
            log.debug(labels.getLabel(I18N_NO_CREDENTIALS, managedSystem.getName()), e);
            throw new ValvonoException(e, labels.getLabel(I18N_NO_CREDENTIALS, managedSystem.getName()));
        }

    }
    
}
