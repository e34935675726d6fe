/*
 * Ages pods whose phase is Pending against a configured number of days. evaluate builds a cut-off
 * of the current time minus getValue() days. It then parses each pending pod's creation timestamp
 * in UTC with the shared static formatter. Pods created before the cut-off fail, while younger
 * pending pods and all pods in other phases pass. A timestamp that cannot be parsed is recorded as
 * an error for that pod, and the loop continues.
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
 * Rule to determine how long a pod has been stuck in a pending status
 *
 */
public class PodPendingAgeRule extends TemplateIntRule {
    private static final String POD_LABEL = getLabels().getLabel("POD_LABEL");
    /**
     * The Z is a literal, so the zone comes only from the setTimeZone call in evaluate.
     */
    private static final DateFormat TIMESTAMP = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    public PodPendingAgeRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public boolean evaluate(Facts facts) {
        PodList podList = facts.get(getFactType().name());
        Date creation;
        // This must run before any parse, otherwise creation times would be read in the JVM
        // default zone.
        TIMESTAMP.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar cutOff = Calendar.getInstance();
        // Example: with a value of 2, a pod created at any time more than two days ago is before
        // cutOff and fails, while one created exactly at cutOff passes, since before is strict.
        cutOff.add(Calendar.DAY_OF_YEAR, getValue() * -1);
        for (Pod pod : podList.getItems()) {
            String podName = pod.getMetadata().getName();
            // The phase match ignores case, and a null phase does not match, so that pod is
            // recorded as passing.
            if ("Pending".equalsIgnoreCase(pod.getStatus().getPhase())) {
                try {
                    creation = TIMESTAMP.parse(pod.getMetadata().getCreationTimestamp());
                    if (creation.before(cutOff.getTime())) {
                        addRuleExecutionFailure(getTitle(), POD_LABEL, podName, getLabel("PVC_PENDING_AGE_WARNING_FORMAT", podName, getValue()));
                    } else {
                        addRuleExecution(getTitle(), POD_LABEL, podName);
                    }
                } catch (ParseException e) {
                    // The parser's message becomes the error text for this pod.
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
        return "pending_age";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }

    @Override
    protected String getTitle() {
        return "Pending age";
    }

    @Override
    public String getName() {
        return "deployment/pods/staus/pending age rule";
    }

    @Override
    public String getDescription() {
        return "pending age rule";
    }

    @Override
    protected K8sFactType getFactType() {
        return K8sFactType.PODS;
    }
}
