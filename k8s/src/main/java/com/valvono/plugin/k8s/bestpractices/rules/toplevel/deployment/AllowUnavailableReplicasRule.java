/*
 * Reports workloads that have replicas not yet available. If allow_unavailable_replicas is false,
 * initialize requests deployment, daemon set and replica set facts and registers the rule.
 * evaluate then records, for each object, either a pass or a failure that carries the unavailable
 * count. Deployments are judged by their status's unavailable count, and replica sets by desired
 * minus available. Results are recorded as side effects and evaluate returns false.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.deployment;

import com.valvono.events.model.ValvonoException;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateBooleanRule;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.fasterxml.jackson.databind.JsonNode;

import io.fabric8.kubernetes.api.model.extensions.Deployment;
import io.fabric8.kubernetes.api.model.extensions.DeploymentList;
import io.fabric8.kubernetes.api.model.extensions.ReplicaSet;
import io.fabric8.kubernetes.api.model.extensions.ReplicaSetList;

import org.jeasy.rules.api.Facts;
import org.jeasy.rules.api.Rules;

/**
 * Disallow deployments with unavailable replicas
 */
public class AllowUnavailableReplicasRule extends TemplateBooleanRule {
    /**
     * Resolved once when the class loads, and used as the type text in every deployment result.
     */
    private static final String DEPLOYMENT_LABEL = getLabels().getLabel("DEPLOYMENT_LABEL");

    public AllowUnavailableReplicasRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public void initialize( JsonNode jnode, Rules rules) throws ValvonoException {
        // always process the node
        processNode( jnode);

        // False means unavailable replicas are disallowed. True leaves the rule unregistered, so
        // no facts are requested.
        if (!getValue()) {
            // facts enabled
            for (K8sFactType resourceType:resourceTypes) {
                enableFactCheck(resourceType);
            }
            // register if unavailable replicas are not allowed
            rules.register(this);
        }
    }

    @Override
    public boolean evaluate(Facts facts) {
        // loop through each of the fact types we register on
        for (K8sFactType resourceType: resourceTypes) {
            // Only DEPLOYMENTS and REPLICA_SETS lead to a check. Each is read from the facts once
            // per evaluation.
            if (resourceType == K8sFactType.DEPLOYMENTS) {
                evaluateDeployments(facts);
            } else if (resourceType == K8sFactType.REPLICA_SETS) {
                evaluateReplicaSets(facts);
            }

        }
        return false;
    }

    private void evaluateDeployments(Facts facts) {
        DeploymentList deployments = facts.get(K8sFactType.DEPLOYMENTS.name());
        for (Deployment d: deployments.getItems()) {

            // getStatus() must be non-null. A missing unavailable count counts as zero. For
            // example, 3 desired replicas with 1 unavailable is a failure.
            Integer unavailable = d.getStatus().getUnavailableReplicas();
            // A count of zero passes, as does a null one.
            if ((unavailable != null) && (unavailable > 0)) {
                addRuleExecutionFailure(
                        getTitle(),
                        DEPLOYMENT_LABEL,
                        d.getMetadata().getName(),
                        getLabel( "UNAVAILABLE_REPLICAS_WARNING_FORMAT", DEPLOYMENT_LABEL, d.getMetadata().getName(), unavailable));
            } else {
                addRuleExecution(getTitle(), DEPLOYMENT_LABEL, d.getMetadata().getName());
            }

        }
    }

    private void evaluateReplicaSets(Facts facts) {
        ReplicaSetList replicaSets = facts.get(K8sFactType.REPLICA_SETS.name());
        // Unlike deployments, replica sets have no status count read directly here. The gap is
        // computed from the spec and the status instead.
        for (ReplicaSet rs: replicaSets.getItems()) {
            // Desired replicas less available ones; a missing count counts as zero.
            Integer desired = rs.getSpec().getReplicas();
            Integer available = rs.getStatus().getAvailableReplicas();
            // Example: a spec of 3 replicas with 1 available gives 3 - 1 = 2, a failure reporting
            // 2. With 3 available, or more available than desired, the result is zero or less and
            // passes.
            int unavailable = (desired != null ? desired : 0) - (available != null ? available : 0);
            if (unavailable > 0) {
                addRuleExecutionFailure(
                        getTitle(),
                        K8sFactType.REPLICA_SETS.getLabel(),
                        rs.getMetadata().getName(),
                        getLabel( "UNAVAILABLE_REPLICAS_WARNING_FORMAT", K8sFactType.REPLICA_SETS.getLabel(), rs.getMetadata().getName(), unavailable));
            } else {
                addRuleExecution(getTitle(), K8sFactType.REPLICA_SETS.getLabel(), rs.getMetadata().getName());
            }
        }
    }


    @Override
    protected String getSimpleLabel() {
        return "allow_unavailable_replicas";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }

    @Override
    protected String getTitle() {
        return "Allow unavailable replicas";
    }

    @Override
    public String getName() {
        return "deployment/allow unavailable replicas rule";
    }

    @Override
    public String getDescription() {
        return "allow unavailable replicas rule";
    }

    @Override
    protected K8sFactType getFactType() {
        return K8sFactType.NOFACT;
    }


    /**
     * initialize enables these types, and evaluate loops over them in this order to pick which
     * check to run.
     */
    private static K8sFactType[] resourceTypes = {
            K8sFactType.DEPLOYMENTS,
            K8sFactType.DAEMON_SETS,
            K8sFactType.REPLICA_SETS
    };

}
