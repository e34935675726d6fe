/*
 * Runs one Jenkins job trigger as a workflow task: setters fill in the host, credentials, job,
 * folder, payload and flags, then execute() builds a Jenkins REST client and queues a build, with
 * parameters when the payload is non-empty. Without wait it returns the queue id at once. With
 * wait, waitOnJob polls the queue item until a build starts and then getBuildInfo polls that build
 * until it has a result. Each outcome becomes a WorkflowTaskResult carrying a string exit code and
 * a localized message, so labels must be set before execute or getTaskName is called, and
 * workflows before a waited run.
 */
package com.valvono.plugin.jenkins;

import com.cdancy.jenkins.rest.JenkinsClient;
import com.cdancy.jenkins.rest.domain.common.IntegerResponse;
import com.cdancy.jenkins.rest.domain.job.BuildInfo;
import com.cdancy.jenkins.rest.domain.queue.QueueItem;
import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.workflow.plugin.StepPluginTask;
import com.valvono.workflow.plugin.services.Labels;
import com.valvono.workflow.plugin.services.Workflows;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JenkinsTask implements StepPluginTask {
    private static final Logger log = LoggerFactory.getLogger("wfplugins.jenkins.triggerjob");

    private static final String I18N_TASK_NAME = "taskName";
    private static final String I18N_SUBMIT_SUCCESS = "submitSuccess";
    private static final String I18N_SUBMIT_WAIT = "submitWait";
    private static final String I18N_SUBMIT_FAILED = "submitFailed";
    private static final String I18N_WAIT_JOB_CANCELLED = "waitJobCancelled";
    private static final String I18N_WAIT_WF_CANCELLED = "waitWorkflowCancelled";
    private static final String I18N_WAIT_MAX_TRIES = "waitMaxTries";
    private static final String I18N_WAIT_COMPLETE = "waitJobCompleted";
    private static final String I18N_EXCEPTION = "exception";

    /**
     * Exit codes go in the second argument of each WorkflowTaskResult; "0" is the only success
     * code, and each other code names the path that produced the failure.
     */
    private static final String EXIT_SUCCESS = "0";

    // Internal errors
    private static final String EXIT_SUBMIT_FAILED = "10";

    /**
     * The three ways waitOnJob can stop without a build result: the queue item was cancelled, the
     * thread was interrupted, or all MAX_TRIES polls ran out.
     */
    private static final String EXIT_JOB_CANCELLED = "210";
    private static final String EXIT_WF_CANCELLED = "220";
    private static final String EXIT_MAX_TRIES = "230";

    private static final String EXIT_EXCEPTION = "30";

    /**
     * jclouds property names passed as client overrides; execute sets both to "true" only when
     * trustSSL is set.
     */
    private static final String JCLOUDS_SSL_TRUST_ALL = "jclouds.trust-all-certs";
    private static final String JCLOUDS_SSL_RELAX_HOSTNAME = "jclouds.relax-hostname";

    // time between polls in ms
    private static final Integer POLL_RATE = 1000;

    // maximum number of tries to wait for the job to start; combined with the POLL_RATE this determines the
    // maximum time to wait for the job to start
    private static final Integer MAX_TRIES = 1000;

    private Labels labels;
    private Workflows workflows;
    private String username;
    private String password;
    private String jenkinsHost;
    private String jobName;
    private String payload;
    /**
     * When true, execute blocks until the build finishes instead of returning as soon as the build
     * is queued.
     */
    private boolean wait;
    private boolean trustSSL;
    /**
     * Null when no folder was given, as set by setJobFolder; it is passed unchanged to every
     * jobsApi call.
     */
    private String jobFolder;


    @Override
    public String getTaskName() {
        return labels.getLabel(I18N_TASK_NAME);
    }

    /**
     * Parses the payload one line per parameter: text before the first '=' is the name, and the
     * rest, which may hold more '=' signs, is its single value. A line with no '=' gets an empty
     * value. For example "A=1\nB=x=y\nC" gives A→[1], B→[x=y], C→[""]. A repeated name keeps its
     * last value, and a blank line in the middle adds an entry with an empty name.
     */
    private Map<String, List<String>> getParameters() {
        Map<String, List<String>> params = new HashMap<>();

        for (String line : payload.split("\n")) {
            String[] splitLine = line.split("=", 2);
            if (splitLine.length == 2) {
                params.put(splitLine[0], Arrays.asList(splitLine[1]));
            } else if (splitLine.length == 1) {
                params.put(splitLine[0], Arrays.asList(""));
            }
        }
        return params;
    }

    @Override
    public WorkflowTaskResult execute() throws ValvonoException {
        log.debug("Executing Jenkins Task; Host {}, Job Name {}/{}, Payload {}",
                jenkinsHost, jobFolder, jobName, payload);

        // Credentials are passed to the builder as one "username:password" string.
        JenkinsClient.Builder clientBuilder = JenkinsClient.builder().endPoint(jenkinsHost)
                .credentials(String.format("%s:%s", this.username, this.password));
        if (trustSSL) {
            Properties props = new Properties();
            props.setProperty(JCLOUDS_SSL_TRUST_ALL, "true");
            props.setProperty(JCLOUDS_SSL_RELAX_HOSTNAME, "true");
            clientBuilder.overrides(props);
            log.warn("Jenkins client set to TRUST ALL SSL CERTS");
        }

        // Starts as null so the IOException handler can tell whether the try body had already
        // produced a result.
        WorkflowTaskResult result = null;
        // try-with-resources closes the client on every path, and an IOException thrown while
        // closing is handled by the catch below.
        try (JenkinsClient client = clientBuilder.build()) {

            IntegerResponse queueId;
            // isEmpty is true for both null and "", so getParameters only runs on a non-empty
            // payload and never has to handle null.
            if (StringUtils.isEmpty(payload)) {
                queueId = client.api().jobsApi().build(jobFolder, jobName);
            } else {
                queueId = client.api().jobsApi().buildWithParameters(jobFolder, jobName, getParameters());
            }

            if (queueId.errors().size() > 0) {
                // All reported errors are joined with no separator into one message, which is
                // returned with exit code 10.
                String errorMessage = queueId.errors().stream().map(e->e.toString()).collect(Collectors.joining());
                log.info("Submitting to queue failed: {}", errorMessage);
                result = new WorkflowTaskResult(errorMessage, EXIT_SUBMIT_FAILED,
                        false, labels.getLabel(I18N_SUBMIT_FAILED, errorMessage), null);
            } else {
                log.info("Build submitted: {}", queueId.value());
                if (wait) {
                    result = waitOnJob(client, queueId.value());
                } else {
                    // The output is the queue id in decimal, not a build number, because no build
                    // has been assigned yet.
                    result = new WorkflowTaskResult(String.format("%d", queueId.value()),
                            EXIT_SUCCESS,
                            true,
                            labels.getLabel(I18N_SUBMIT_SUCCESS, queueId.value()),
                            null);
                }
            }
        } catch(IOException e) {
            // if we got here without setting a result then something else has gone wrong
            if (result == null) {
                // A result set before the failed close is kept, and the failure is only logged;
                // only a missing result is replaced with exit code 30.
                result = new WorkflowTaskResult(e.toString(), EXIT_EXCEPTION,
                        false, labels.getLabel(I18N_EXCEPTION, e.toString()), null);
            }
            log.warn("Error encountered while closing connection {}", e);
        }

        log.debug("Workflow result: {}", result);
        return result;
    }

    private WorkflowTaskResult waitOnJob(JenkinsClient client, int queueId) {
        log.debug("Waiting on queueId {}", queueId);
        // The wait comment is recorded before polling, so workflows must be set whenever wait is
        // true.
        workflows.recordComment(labels.getLabel(I18N_SUBMIT_WAIT, queueId), false); // submitting to queue successful
        try {
            // poll for job status, first waiting for the job to start. This amounts to waiting for the executable
            // attribute to not be null on the queue item
            QueueItem queueItem = client.api().queueApi().queueItem(queueId);

            // Each pass checks the item, sleeps POLL_RATE and fetches it again. With 1000 tries at
            // 1000 ms each, that is about 1000 s (roughly 16.7 minutes) before the check below
            // gives up.
            for (int i = 0; i < MAX_TRIES; i++) {
                if (queueItem.cancelled()) {
                    log.info("Job cancelled");
                    return new WorkflowTaskResult("", EXIT_JOB_CANCELLED, false, labels.getLabel(I18N_WAIT_JOB_CANCELLED), null);
                } else if (queueItem.executable() != null){
                    // build started
                     break;
                }
                Thread.sleep(POLL_RATE);
                queueItem = client.api().queueApi().queueItem(queueId);
            }
            // This is reached either by the break, when a build has started, or by running out of
            // tries, when the last fetched item is checked.
            if (queueItem.executable() == null) {
                log.info("Max tries exceeded waiting for job");
                return new WorkflowTaskResult("Max tries exceeded", EXIT_MAX_TRIES, false, labels.getLabel(I18N_WAIT_MAX_TRIES), null);
            }

            // wait for the build to finish
            log.debug("Getting build info for executable queue item (build # {})", queueItem.executable().number());
            // getBuildInfo has no try limit: it returns only once Jenkins reports a result, or it
            // leaves through an interrupt or an exception.
            String buildInfo = getBuildInfo(client, queueItem.executable().number());

            log.info("Job complete. {}", buildInfo);
            return new WorkflowTaskResult(buildInfo, EXIT_SUCCESS, true, labels.getLabel(I18N_WAIT_COMPLETE,
                    queueItem.executable().number(), buildInfo), null);
        } catch (InterruptedException e) {
            log.debug("Workflow interrupted while waiting for jenkins job");
            return new WorkflowTaskResult("Workflow interrupted", EXIT_WF_CANCELLED, false, labels.getLabel(I18N_WAIT_WF_CANCELLED), null);
        } catch (Exception e) {
            log.error("Exception while waiting for job", e);
            return new WorkflowTaskResult(e.toString(), EXIT_EXCEPTION, false, labels.getLabel(I18N_EXCEPTION, e), null);
        }
    }

    /**
     * Polls the build every POLL_RATE ms until its result is non-null, then returns that result
     * string.
     */
    private String getBuildInfo(JenkinsClient client, int buildNumber) throws InterruptedException {
        BuildInfo buildInfo = client.api().jobsApi().buildInfo(this.jobFolder, this.jobName, buildNumber);
        while (buildInfo.result() == null) {
            Thread.sleep(POLL_RATE);
            buildInfo = client.api().jobsApi().buildInfo(this.jobFolder, this.jobName, buildNumber);
        }
        return buildInfo.result();
    }

    /**
     * Locks no resources, so the task engine has nothing to serialize on.
     */
    @Override
    public Map<ManagedObjectReference, Boolean> getLockableResources() {
        return Collections.emptyMap();
    }

    @Override
    public Collection<? extends ManagedObjectReference> getRelatedObjects() {
        return Collections.emptySet();
    }

    public void setJenkinsHost(String jenkinsHost) {
        // clients need to supply http or https as part of the host address but we can just assume http if the pattern
        // is left off.
        if (!jenkinsHost.startsWith("http://") && !jenkinsHost.startsWith("https://")) {
            jenkinsHost = "http://" + jenkinsHost;
        }
        this.jenkinsHost = jenkinsHost;
    }

    public void setJobFolder(String jobFolder) {
        // Null and "" both become null, so an unset folder is passed to the client as null rather
        // than as an empty string.
        if (StringUtils.isEmpty(jobFolder)) {
            this.jobFolder = null;
        } else {
            this.jobFolder = jobFolder;
        }
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setWait(boolean wait) {
        this.wait = wait;
    }

    public void setLabels(Labels labels) {
        this.labels = labels;
    }

    public void setWorkflowService(Workflows ws) {
        this.workflows = ws;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTrustSSL(boolean trust) {
        this.trustSSL = trust;
    }
}
