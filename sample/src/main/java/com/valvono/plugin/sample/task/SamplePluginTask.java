/*
 * Reports details about one virtual machine as a workflow task; the services and the machine are
 * supplied through setters before the task runs. execute publishes an info event naming the
 * machine, then records its management server and datacenter as workflow comments, and logs each
 * datastore. It then logs every management server the object model returns and reports success.
 * getLockableResources offers only the machine for locking, while getRelatedObjects gathers the
 * machine and the objects its properties point to. execute needs all four setters called first,
 * and getRelatedObjects needs the machine.
 */
package com.valvono.plugin.sample.task;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.events.model.ManagedObjectType;
import com.valvono.workflow.plugin.StepPluginTask;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.services.Events;
import com.valvono.workflow.plugin.services.ObjectModel;
import com.valvono.workflow.plugin.services.Workflows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamplePluginTask implements StepPluginTask
{
    private static final Logger log = LoggerFactory.getLogger("sample.workflow");
    private Workflows workflows;
    private Events events;
    private ObjectModel objectModel;
    /**
     * Must carry the "managementServer", "datacenter" and "datastores" properties, because execute
     * and getRelatedObjects read them by these names; the executor fetches exactly these three.
     */
    private ManagedObjectReferenceWithProperties virtualMachine;

    @Override
    public String getTaskName()
    {
        return "Sample custom task";
    }

    @Override
    public WorkflowTaskResult execute() throws ValvonoException
    {
        String message = String.format("Scanning Virtual Machine: %s", virtualMachine.getDisplayName());
        log.info(message);
        events.publishInfoEvent(virtualMachine, message, new ArrayList<>());

        message = String.format("Management Server: %s", virtualMachine.getProperty("managementServer"));
        log.info(message);
        workflows.recordComment(message,false);

        message = String.format("Data Center: %s", virtualMachine.getProperty("datacenter"));
        log.info(message);
        workflows.recordComment(message,false);


        log.info("Datastores:");
        // Unchecked cast, and a missing "datastores" property yields null here, so the loop would
        // throw NullPointerException.
        for(ManagedObjectReference ds : (Collection<ManagedObjectReference>)virtualMachine.getProperty("datastores")){
            log.info("\t{}", ds.getDisplayName());
        }


        log.info("All management servers in vCommander:");
        // Zero for both numeric arguments and null for both filters are passed through as given;
        // every returned reference is logged as one line.
        Collection<ManagedObjectReference> msRefs = objectModel.getObjects(ManagedObjectType.MANAGEMENTSERVER, 0, 0,null,null);
        for (ManagedObjectReference managedObjectReference : msRefs) {
            log.info("\t{}",managedObjectReference);
        }

        return new WorkflowTaskResult("Succesfull","0",true);
    }

    @Override
    public Map<ManagedObjectReference, Boolean> getLockableResources()
    {
        Map<ManagedObjectReference,Boolean> lockables= new HashMap<>();
        // Only the machine is offered for locking; its datacenter, server and datastores are
        // reported as related but never locked.
        lockables.put(virtualMachine, true);
        return lockables;
    }

    @Override
    public Collection<? extends ManagedObjectReference> getRelatedObjects()
    {
        // A set, so an object reached twice is kept once. A null property becomes one null
        // element, which HashSet allows.
        Set<ManagedObjectReference> relatedResources=new HashSet<>();
        relatedResources.add(this.virtualMachine);
        relatedResources.add((ManagedObjectReference)virtualMachine.getProperty("managementServer"));
        relatedResources.add((ManagedObjectReference)virtualMachine.getProperty("datacenter"));
        // Unlike the single adds above, addAll throws NullPointerException if "datastores" is
        // null.
        relatedResources.addAll((Collection<ManagedObjectReference>)virtualMachine.getProperty("datastores"));
        return relatedResources;
    }

    public void setEvents(Events events)
    {
        this.events = events;
    }



    public void setWorkflows(Workflows workflows)
    {
        this.workflows = workflows;
    }

    public void setObjectModel(ObjectModel objectModel)
    {
        this.objectModel = objectModel;
    }

    public void setVirtualMachine(ManagedObjectReferenceWithProperties virtualMachine)
    {
        this.virtualMachine = virtualMachine;
    }



}
