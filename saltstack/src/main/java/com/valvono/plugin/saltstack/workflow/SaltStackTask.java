/*
 * Runs one salt call for a workflow step: execute creates a Client, logs in, runs either a state
 * apply or a module function, and turns the SaltResult into a WorkflowTaskResult holding output
 * text, a SaltStackReturnCodes code, a success flag and a localized message. Disconnecting happens
 * in a finally block once login has succeeded. Executors configure it through the setters, and
 * setServices must come before execute or getTaskName because both read labels. Connection,
 * pillar-parse, call and remote failures each map to their own return code.
 */
package com.valvono.plugin.saltstack.workflow;

import static com.valvono.plugin.saltstack.workflow.SaltStackReturnCodes.RC_CALL_FAILED;
import static com.valvono.plugin.saltstack.workflow.SaltStackReturnCodes.RC_CONNECTION_FAILED;
import static com.valvono.plugin.saltstack.workflow.SaltStackReturnCodes.RC_PARSE_ERROR;
import static com.valvono.plugin.saltstack.workflow.SaltStackReturnCodes.RC_REMOTE_ERROR;
import static com.valvono.plugin.saltstack.workflow.SaltStackReturnCodes.RC_SUCCESS;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.plugin.saltstack.client.Client;
import com.valvono.workflow.plugin.StepPluginTask;
import com.valvono.workflow.plugin.model.Credential;
import com.valvono.workflow.plugin.services.Events;
import com.valvono.workflow.plugin.services.Labels;
import com.valvono.workflow.plugin.services.Workflows;
import com.google.gson.JsonSyntaxException;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaltStackTask implements StepPluginTask, Constants {

    private static final Logger log = LoggerFactory.getLogger("wfplugins.saltstack.workflow");

    private Workflows workflows;
    private Labels labels;
    private Events events;
    private ManagedObjectReference workflow;

    private URI saltURI;
    private String saltCallName;
    private boolean isStateCall;
    private String saltTarget;
    private String username;
    private String password;
    /**
     * Neither executor sets this, so it stays false unless a caller uses setIsTest.
     */
    private boolean isTest;
    private String pillar;
    private String auth;

    /**
     * Created fresh by each execute call and used by executeState and executeModule, which assume
     * it is already logged in.
     */
    private Client client;

    @Override
    public String getTaskName() {
        return labels.getLabel(I18N_TASK_NAME);
    }

    /**
     * Perform a state call, and parse the result.
     *
     * @return WorkflowTaskResult which can be returned to the platform
     */
    private WorkflowTaskResult executeState() {
        // Optional contains parsed pillar inputs
        Optional<Map<String, Object>> parsedPillar;
        try {
            // A null or empty pillar yields an empty Optional; malformed JSON returns
            // RC_PARSE_ERROR without any salt call being made.
            parsedPillar = Client.parsePillar(pillar); // Parse the pillar string
        } catch (JsonSyntaxException e) {
            log.error("Failed to parse pillar data", e);
            log.debug("Pillar: {}", pillar);
            return new WorkflowTaskResult("", RC_PARSE_ERROR, false,
                    labels.getLabel(I18N_PILLAR_ERROR), "");
        }

        StringBuilder stateResults = new StringBuilder();
        // AtomicBoolean is used because the lambdas below cannot assign a local variable; it
        // records whether the error consumer ran.
        AtomicBoolean hitError = new AtomicBoolean(false);

        client.applyState(this.saltTarget, saltCallName, isTest, parsedPillar)
                .forEach((error) -> {
                    log.debug("Salt applyState returned error: " + error);
                    hitError.set(true);
                    // Errors go into the output text through the errorStub label used as a format
                    // template; minion returns built by applyState carry no retcode, so here
                    // errors come only from applyState's setError, keeping one message even if
                    // several minions failed.
                    stateResults.append(String.format(labels.getLabel(I18N_ERROR_STUB), error));
                }, (ret) -> {
                    log.debug("Got {} returns from minion {}", ret.getValue().size(), ret.getMinion());
                    ret.getValue().forEach((ar) -> {
                        // Each ApplyResult adds one piece from the stateResultTemplate label,
                        // filled with name, comment and changes in that order.
                        stateResults.append(String.format(labels.getLabel(I18N_STATE_RESULT),
                                ar.getName(), ar.getComment(), ar.getChanges()));
                    });
                });

        // Job Done
        if (hitError.get()) {
            // Any reported error fails the whole step even if other minions succeeded; the output
            // text is also appended after the remote-error label in the message.
            return new WorkflowTaskResult(
                    stateResults.toString(),
                    RC_REMOTE_ERROR, false,
                    labels.getLabel(I18N_SALT_REMOTE_ERROR) + stateResults.toString(), "");
        } else {
            return new WorkflowTaskResult(
                    stateResults.toString(),
                    RC_SUCCESS, true,
                    labels.getLabel(I18N_SALT_SUCCESS) + stateResults.toString(), "");
        }
    }

    /**
     * Perform a module call, and parse the results.
     *
     * @return WorkflowTaskResult which can be returned to the platform
     */
    private WorkflowTaskResult executeModule() throws InterruptedException {
        AtomicBoolean hitError = new AtomicBoolean(false);
        StringBuilder modResults = new StringBuilder();
        // No args are passed to the module; an InterruptedException from job polling propagates to
        // execute and becomes RC_CALL_FAILED.
        client.runModule(saltTarget, saltCallName)
                .forEach((error) -> {
                    hitError.set(true);
                    log.debug(error);
                    // Unlike the state path, call-level errors are recorded as workflow comments
                    // and are not added to the output text.
                    workflows.recordComment(String.format(labels.getLabel(I18N_ERROR_STUB), error), true);
                }, (ret) -> {
                    log.debug("Minion return: {}", ret.getValue());
                    // A minion return with a nonzero retcode, or an EmptyMinionReturn, marks the
                    // step failed; its text still goes into the output.
                    if (ret.isError()) {
                        hitError.set(true);
                    }
                    // Minion returns are concatenated with no separator between them.
                    modResults.append(ret.toString());
                });

        // Job Done
        if (hitError.get()) {
            return new WorkflowTaskResult(
                    modResults.toString(),
                    RC_REMOTE_ERROR, false,
                    labels.getLabel(I18N_SALT_REMOTE_ERROR) + modResults.toString(), "");
        } else {
            return new WorkflowTaskResult(
                    modResults.toString(),
                    RC_SUCCESS, true,
                    labels.getLabel(I18N_SALT_SUCCESS) + modResults.toString(), "");
        }
    }

    @Override
    public WorkflowTaskResult execute() throws ValvonoException {

        log.trace("Start SaltStack Task");
        // A new Client per run, so no login or HTTP client carries over between executions.
        client = new Client();
        // Try to connect
        try {
            client.connect(saltURI, username, password, auth);
        } catch (Exception e) {
            log.error("Failed to connect: ", e);
            // Returns before the try-finally, so disconnect is not called when login never
            // succeeded.
            return new WorkflowTaskResult("", RC_CONNECTION_FAILED, false,
                    labels.getLabel(I18N_CONNECTION_FAILED), "");
        }

        // In try-finally to make sure our client disconnects
        try {
            if (isStateCall) {
                return executeState();
            } else {
                return executeModule();
            }
        } catch (Exception e) {
            // Any exception from the chosen call, including interruption while polling a module
            // job, becomes RC_CALL_FAILED with the saltException label.
            log.error("Exception in Salt call", e);
            return new WorkflowTaskResult("", RC_CALL_FAILED, false,
                    labels.getLabel(I18N_SALT_EXCEPTION), "");
        } finally {
            // Runs after the result has been built; disconnect logs its own failures and does not
            // throw, so it cannot replace the result.
            client.disconnect();
        }
    }

    @Override
    public Collection<? extends ManagedObjectReference> getRelatedObjects() {
        // The task reports no related objects and asks to lock no resources.
        return new HashSet<>();
    }

    @Override
    public Map<ManagedObjectReference, Boolean> getLockableResources() {
        return new HashMap<>();
    }

    /**
     * Set-up method for SaltStackTask. This takes the place of a constructor.
     *
     * @param wfmo      Reference to the running workflow
     * @param workflows Workflow service, used to record comments on the running workflow
     * @param events    Events service
     * @param labels    Labels service, retrieves localized strings
     */
    public void setServices(ManagedObjectReference wfmo, Workflows workflows, Events events, Labels labels) {
        this.workflow = wfmo;
        this.workflows = workflows;
        this.events = events;
        this.labels = labels;
    }

    public void setCredentials(Credential cred) {
        // Copies the username and password out of the credential; both executors pass the system
        // credential here.
        setCredentials(cred.getUsername(), cred.getPassword());
    }

    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public void setSaltCallName(String name) {
        this.saltCallName = name;
    }

    public void setIsStateCall(boolean yes) {
        this.isStateCall = yes;
    }

    public void setIsTest(boolean yes) {
        this.isTest = yes;
    }

    public void setSaltTarget(String target) {
        this.saltTarget = target;
    }

    public void setSaltURL(URI url) {
        this.saltURI = url;
    }

    public void setSaltURL(String url) {
        this.saltURI = URI.create(url);
    }

    public void setPillar(String pillar) {
        this.pillar = pillar;
    }

    public void setAuthModule(String auth) {
        this.auth = auth;
    }
}
