/*
 * Sums the declared containers across every pod in the PODS fact and checks the total against the
 * configured minimum and maximum. The result is identified by the cluster's master URL. initialize
 * lets the parent read the bounds, then also requests the CLUSTER fact, because evaluate reads the
 * KubernetesClient from it to name the cluster.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.infrastructure;

import com.valvono.events.model.ValvonoException;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateMinMaxIntRule;
import com.fasterxml.jackson.databind.JsonNode;

import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodList;
import io.fabric8.kubernetes.client.KubernetesClient;

import org.jeasy.rules.api.Facts;
import org.jeasy.rules.api.Rules;

/**
 * Rule to define the maximum number of containers per cluster
 *
 */
public class ContainersPerClusterRule extends TemplateMinMaxIntRule {

    public ContainersPerClusterRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public void initialize(JsonNode jnode, Rules rules) throws ValvonoException {
        super.initialize(jnode, rules);
        // Without the CLUSTER fact, evaluate would have no client to take the master URL from.
        enableFactCheck(K8sFactType.CLUSTER);
    }

    @Override
    public boolean evaluate(Facts facts) {
        PodList k8sPods = facts.get(getFactType().name());
        int numContainers = 0;
        for (Pod k8sPod : k8sPods.getItems()) {
            // Example: pods declaring 2, 1 and 3 containers give a total of 6; init containers,
            // which are held in a separate list, are not counted.
            numContainers += k8sPod.getSpec().getContainers().size();
        }
        KubernetesClient k8sClient = facts.get(K8sFactType.CLUSTER.name());
        String clusterUrl = k8sClient.getMasterUrl().toString();
        logger.debug(getLabel("CONTAINERS_PER_CLUSTER", clusterUrl, numContainers));
        // The cluster label and URL identify the object this single count is checked for.
        validateValue(numContainers, K8sFactType.CLUSTER.getLabel(), clusterUrl);
        return false;
    }

    @Override
    protected String getSimpleLabel() {
        return "containers_per_cluster";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }

    @Override
    protected String getTitle() {
        return "Containers per cluster";
    }

    @Override
    public String getName() {
        return "infrastructure/containers per cluster rule";
    }

    @Override
    public String getDescription() {
        return "containers per cluster rule";
    }

    @Override
    protected K8sFactType getFactType() {
        return K8sFactType.PODS;
    }
}
