/*
 * Checks every pod in the PODS fact for a pod-level security context and records each pod as a
 * pass or a failure under this rule's title. initialize parses the rule's boolean setting from the
 * JSON node. Only when that setting is true does it register the rule with the easy-rules engine
 * and turn on the pod fact check. evaluate returns false, so the engine never fires actions.
 * Results are recorded through addRuleExecution and addRuleExecutionFailure instead.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.security;

import com.valvono.events.model.ValvonoException;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateBooleanRule;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.fasterxml.jackson.databind.JsonNode;

import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodList;

import org.jeasy.rules.api.Facts;
import org.jeasy.rules.api.Rules;

public class RequirePodSecurityContextRule extends TemplateBooleanRule {
    /**
     * Looked up once when the class loads and used as the resource kind for every result this rule
     * records.
     */
    private static final String POD_LABEL = getLabels().getLabel("POD_LABEL");

    public RequirePodSecurityContextRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public void initialize(JsonNode jnode, Rules rules) throws ValvonoException {
        // The node is parsed before getValue is read. When the setting is false, the rule is
        // neither registered nor is its fact type enabled.
        processNode(jnode);
        if (this.getValue()) {
            rules.register(this);
            enableFactCheck(this.getFactType());
        }
    }

    /**
     * Evaluate, reporting a failure for every pod that has no security context defined.
     * @param facts Should include the facts with the key as "PODS"
     * @return always return false, no actions needed
     */
    @Override
    public boolean evaluate(Facts facts) {
        // The key is the enum constant's name, "PODS", which is the same string
        // getFactType().name() would give.
        PodList podList = facts.get(TemplateEntry.K8sFactType.PODS.name());
        for (Pod pod : podList.getItems()) {
            // Only the pod spec's own securityContext is checked. Container-level settings play no
            // part, so a pod that sets them only on containers still fails.
            if (pod.getSpec().getSecurityContext() == null) {
                addRuleExecutionFailure(this.getTitle(), POD_LABEL, pod.getMetadata().getName(), getLabel("POD_SECURITY_CONTEXT_WARNING_FORMAT", pod.getMetadata().getName()));
            } else {
                addRuleExecution(this.getTitle(), POD_LABEL, pod.getMetadata().getName());
            }
        }

        return false;
    }

    @Override
    protected String getSimpleLabel() {
        return "require_pod_security_context";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }

    @Override
    protected String getTitle() {
        return "Require pod security context";
    }

    @Override
    public String getName() {
        return "security/require pod security context rule";
    }

    @Override
    public String getDescription() {
        return "require pod security context rule";
    }

    @Override
    protected TemplateEntry.K8sFactType getFactType() {
        return TemplateEntry.K8sFactType.PODS;
    }
}
