/*
 * Ages pods that have a container waiting with reason ContainerCreating against a configured
 * number of days. evaluate first builds a cut-off of the current time minus getValue() days. It
 * then parses each matching pod's creation timestamp in UTC. Pods created before the cut-off fail,
 * while younger pods and pods with no such container pass. A timestamp that cannot be parsed is
 * recorded as an error for that pod, and the loop goes on to the next pod.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.deployment.pods.status;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateIntRule;

import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodList;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.jeasy.rules.api.Facts;

/**
 * Rule to determine how long a pod has been stuck in a container creating status
 *
 */
public class PodCreatingAgeRule extends TemplateIntRule {
    private static final String POD_LABEL = getLabels().getLabel("POD_LABEL");
    /**
     * The T and Z are literals, so the parsed text carries no zone of its own and is read in
     * whatever zone the formatter is set to.
     */
    private static final DateFormat TIMESTAMP = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    public PodCreatingAgeRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public boolean evaluate(Facts facts) {
        PodList podList = facts.get(getFactType().name());
        Date creation;
        // Without this, the literal Z would be parsed in the JVM default zone, and every pod's age
        // would shift by that zone's offset.
        TIMESTAMP.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar cutOff = Calendar.getInstance();
        // Example: with a value of 3, cutOff is three days before now, so a pod created four days
        // ago is before it and fails, while one created two days ago passes.
        cutOff.add(Calendar.DAY_OF_YEAR, getValue() * -1);
        for (Pod pod : podList.getItems()) {
            String podName = pod.getMetadata().getName();
            // Only pods with a container waiting for this reason are aged. Every other pod is
            // recorded as passing.
            if (pod.getStatus().getContainerStatuses().stream().anyMatch(cs -> cs.getState().getWaiting() != null
                    && "ContainerCreating".equalsIgnoreCase(cs.getState().getWaiting().getReason()))) {
                try {
                    creation = TIMESTAMP.parse(pod.getMetadata().getCreationTimestamp());
                    if (creation.before(cutOff.getTime())) {
                        // The warning text takes the pod name and the configured day count.
                        addRuleExecutionFailure(getTitle(), POD_LABEL, podName, getLabel("PVC_CREATING_AGE_WARNING_FORMAT", podName, getValue()));
                    } else {
                        addRuleExecution(getTitle(), POD_LABEL, podName);
                    }
                } catch (ParseException e) {
                    // A bad timestamp is reported against this pod only, with the parser's
                    // message.
                    addRuleExecutionError(getTitle(), POD_LABEL, podName, e.getMessage());
                }
            } else {
                addRuleExecution(getTitle(), POD_LABEL, podName);
            }
        }
        return false;
    }

    @Override
    protected String getSimpleLabel() {
        return "container_creating_age";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }

    @Override
    protected String getTitle() {
        return "Container creating age";
    }

    @Override
    public String getName() {
        return "deployment/pods/staus/container creating age rule";
    }

    @Override
    public String getDescription() {
        return "container creating age rule";
    }

    @Override
    protected K8sFactType getFactType() {
        return K8sFactType.PODS;
    }
}
