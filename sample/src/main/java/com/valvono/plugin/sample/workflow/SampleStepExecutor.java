/*
 * Runs a sample workflow step against a target and then hands the real work to a SamplePluginTask.
 * executeStep logs two labels, a substituted system variable and the "foo" setting. It looks up
 * the target's datacenter remoteId only when a datacenter is set. It then logs each management
 * server with its credentials, and finally wires a new task with the inherited workflows, events
 * and object model services and submits it. printCredentialsFor chooses credential property names
 * by server type, logs each returned entry, and turns any failure into an error log. isValidTarget
 * accepts only virtual machines.
 */
package com.valvono.plugin.sample.workflow;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.events.model.ManagedObjectType;
import com.valvono.plugin.sample.task.SamplePluginTask;
import com.valvono.workflow.plugin.StepPluginExecutor;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A sample workflow step plug-in executor.
 */
public class SampleStepExecutor extends StepPluginExecutor
{
    private static final Logger log = LoggerFactory.getLogger("wfplugins.sample.workflow");

    @Override
    public void executeStep(long stepId, WorkflowStepConfig data, ManagedObjectReferenceWithProperties workflow,
                            ManagedObjectReferenceWithProperties target, ManagedObjectReferenceWithProperties request) throws ValvonoException
    {
        log.info("Executing Sample Step");

        // get a label, with no parameter substitution
        String message = labels.getLabel("samplePluginCustomText1");
        log.info(message);

        // get a label, with message number 2's placeholder replaced with
        // the value ARG1
        message = labels.getLabel("samplePluginCustomText2", new Object[]
                {"ARG1"});
        log.info(message);

        // substitute a system variable
        log.info("\t{}", variables.substitute("#{system.address}"));
        log.info("\tfoo: {}", data.getDataAsString("foo", "foo default"));



        // A target without a datacenter gives null, and the remoteId lookup is then skipped rather
        // than failing.
        ManagedObjectReference dcMor = (ManagedObjectReference) target.getProperty("datacenter");
        if (dcMor != null) {
            // Requests only "remoteId", so the returned object is expected to hold just that
            // property.
            ManagedObjectReferenceWithProperties dc = objectModel.getObject(dcMor, new String[]{"remoteId"});
            log.info("\tThe target's datacenter remoteId is: {}", dc.getProperty("remoteId"));
        }

        Collection<ManagedObjectReference> msRefs = objectModel.getObjects(ManagedObjectType.MANAGEMENTSERVER, 0, 0,null,null);
        log.info("\tAll management servers in vCommander:");
        for (ManagedObjectReference managedObjectReference : msRefs) {
            log.info("\t\t{}",managedObjectReference);
            // Failures are caught inside printCredentialsFor, so one bad server does not stop the
            // loop over the rest.
            printCredentialsFor(managedObjectReference);
        }

        SamplePluginTask task = new SamplePluginTask();


        task.setWorkflows(workflows);
        task.setEvents(events);
        task.setObjectModel(objectModel);

        // Re-fetches the target with exactly the three properties the task reads. The task
        // receives this copy, not the bare target reference passed in.
        ManagedObjectReferenceWithProperties virtualMachine = objectModel.getObject(target, new String[]{"managementServer", "datacenter", "datastores"});

        task.setVirtualMachine(virtualMachine);
        // The task is handed to the tasks service rather than run here, and executeStep returns
        // right after submitting it.
        this.tasks.submitTask(task);

    }

    private void printCredentialsFor(ManagedObjectReference serverMor) {
        try {
            ManagedObjectReferenceWithProperties server = objectModel.getObject(serverMor, new String[]{"managementServerType"});
            List<String> properties = new ArrayList<>();
            // A missing type leaves msType null, and the switch then throws NullPointerException,
            // which the catch below logs.
            String msType = (String) server.getProperty("managementServerType");
            switch (msType){
                // Each of the four handled types asks for the same single property,
                // "authInfo.username". Any other type logs a warning and returns without querying
                // credentials.
                case "AMAZON_AWS":
                    properties.add("authInfo.username");

                    break;
                case "VMWARE_VC":
                    properties.add("authInfo.username");

                    break;
                case "MS_SCVMM":
                    properties.add("authInfo.username");

                    break;
                case "MS_ARM":
                    properties.add("authInfo.username");

                    break;
                default:
                    log.warn("No logic to handle Management Server Type: "+msType);
                    return;
            }

            // The chosen names go in as an array, and each key/value pair that comes back is
            // logged once with the server name and type.
            Map<String, Object> config = credentials.getServerCredentials(serverMor, properties.toArray(new String[0]));
            for (Map.Entry<String, Object> entry : config.entrySet()) {
                log.info("\t\t Credential details for {} with type {} is: {}={}",server.getName(), msType,entry.getKey(),entry.getValue());
            }

        } catch (Exception e) {
            // Catches every exception, so a lookup or credential failure for one server is only
            // logged and never reaches executeStep.
            log.error("printCredentialsFor", e);
        }
    }


    @Override
    public boolean isValidTarget(ManagedObjectReference target, WorkflowStepConfig data)
    {
        // Decides by target type alone; the step configuration is ignored.
        return target.getType() == ManagedObjectType.VIRTUALMACHINE;
    }

}
