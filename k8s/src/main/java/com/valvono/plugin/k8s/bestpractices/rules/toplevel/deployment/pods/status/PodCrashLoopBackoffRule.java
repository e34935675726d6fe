/*
 * Checks every pod in the PODS fact for containers stuck waiting with reason CrashLoopBackOff.
 * initialize reads a boolean setting from the JSON node. Only when that setting is true does it
 * register the rule with the engine and turn on the pods fact check. evaluate then records, per
 * pod, one failure for each crash-looping container, or a single pass when it has none. It returns
 * false, so the results come only from the recorded executions.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.deployment.pods.status;

import com.valvono.events.model.ValvonoException;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateBooleanRule;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.fasterxml.jackson.databind.JsonNode;

import io.fabric8.kubernetes.api.model.ContainerStatus;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodList;

import org.jeasy.rules.api.Facts;
import org.jeasy.rules.api.Rules;

/**
 * Rule to detect pod containers that are waiting in a crash loop back-off
 *
 */
public class PodCrashLoopBackoffRule extends TemplateBooleanRule {
    private static final String POD_LABEL = getLabels().getLabel("POD_LABEL");

    public PodCrashLoopBackoffRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public void initialize(JsonNode jnode, Rules rules) throws ValvonoException {
        // processNode must run before getValue, because the flag tested next is read from this
        // JSON node.
        processNode(jnode);
        // When the flag is false, the rule is neither registered nor asks for the pods fact, so it
        // adds no results.
        if (getValue()) {
            rules.register(this);
            enableFactCheck(getFactType());
        }
    }

    @Override
    public boolean evaluate(Facts facts) {
        PodList podList = facts.get(getFactType().name());
        for (Pod pod : podList.getItems()) {
            // start with the assumption the pod is not in a crash loop
            boolean failure = false;
            // A pod with two crash-looping containers gets two failure entries, one per container
            // name, and no pass entry.
            for (ContainerStatus cs : pod.getStatus().getContainerStatuses()) {
                if (cs.getState().getWaiting() != null) {
                    // The reason is compared case-insensitively, and a waiting state with a null
                    // reason does not match.
                    if ("CrashLoopBackOff".equalsIgnoreCase(cs.getState().getWaiting().getReason())) {
                        addRuleExecutionFailure(getTitle(), POD_LABEL, pod.getMetadata().getName(), getLabel("CRASH_LOOP_WARNING", pod.getMetadata().getName(), cs.getName()));
                        failure = true;
                    }
                }
            }
            if (!failure) {
                addRuleExecution(getTitle(), POD_LABEL, pod.getMetadata().getName());
            }
        }
        // Returning false tells the rules engine not to fire an action, because the results were
        // already recorded in the loop.
        return false;
    }

    @Override
    protected String getSimpleLabel() {
        return "crash_back_loop_detection";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }

    @Override
    protected String getTitle() {
        return "Crash back loop detection";
    }

    @Override
    public String getName() {
        return "deployment/pods/staus/crash back loop detection rule";
    }

    @Override
    public String getDescription() {
        return "crash back loop detection rule";
    }

    @Override
    protected K8sFactType getFactType() {
        return K8sFactType.PODS;
    }
}
