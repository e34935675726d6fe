package com.valvono.workflow.plugin;

import com.valvono.events.model.ManagedObjectReference;
import com.valvono.events.model.ValvonoException;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;
import com.valvono.workflow.plugin.services.Actions;
import com.valvono.workflow.plugin.services.Credentials;
import com.valvono.workflow.plugin.services.Emails;
import com.valvono.workflow.plugin.services.Events;
import com.valvono.workflow.plugin.services.Labels;
import com.valvono.workflow.plugin.services.ObjectModel;
import com.valvono.workflow.plugin.services.Tasks;
import com.valvono.workflow.plugin.services.Variables;
import com.valvono.workflow.plugin.services.Workflows;

import stubs.Host;

/**
 * Stand-in for the host's SDK: the step's executor, given the host's services before it runs.
 */
public abstract class StepPluginExecutor {
    protected Workflows workflows;
    protected Labels labels;
    protected Variables variables;
    protected ObjectModel objectModel;
    protected Credentials credentials;
    protected Tasks tasks;
    protected Events events;
    protected Emails emails;
    protected Actions actions;

    public abstract void executeStep(long stepId, WorkflowStepConfig data, ManagedObjectReferenceWithProperties workflow,
                                     ManagedObjectReferenceWithProperties target,
                                     ManagedObjectReferenceWithProperties request) throws ValvonoException;

    public abstract boolean isValidTarget(ManagedObjectReference target, WorkflowStepConfig data);

    /**
     * The host hands in its services, labels read from this step's own plug-in.
     */
    public void setServices(Host host) {
        workflows = new Workflows(host);
        labels = new Labels(getClass());
        variables = new Variables(host);
        objectModel = new ObjectModel(host);
        credentials = new Credentials(host);
        tasks = new Tasks(host);
        events = new Events(host);
        emails = new Emails(host);
        actions = new Actions();
    }
}
