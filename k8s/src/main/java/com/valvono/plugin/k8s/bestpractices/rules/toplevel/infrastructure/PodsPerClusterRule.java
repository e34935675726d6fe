/*
 * Counts every pod in the PODS fact and checks the total against the configured minimum and
 * maximum, identified by the cluster's master URL. initialize lets the parent read the bounds,
 * then requests the CLUSTER fact, because evaluate needs its KubernetesClient to name the cluster.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.infrastructure;

import com.valvono.events.model.ValvonoException;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateMinMaxIntRule;
import com.fasterxml.jackson.databind.JsonNode;

import io.fabric8.kubernetes.api.model.PodList;
import io.fabric8.kubernetes.client.KubernetesClient;

import org.jeasy.rules.api.Facts;
import org.jeasy.rules.api.Rules;

/**
 * Rule to define the maximum number of pods per cluster
 *
 */
public class PodsPerClusterRule extends TemplateMinMaxIntRule {

    public PodsPerClusterRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public void initialize(JsonNode jnode, Rules rules) throws ValvonoException {
        super.initialize(jnode, rules);
        // This is needed so that facts.get for CLUSTER in evaluate returns a client.
        enableFactCheck(K8sFactType.CLUSTER);
    }

    @Override
    public boolean evaluate(Facts facts) {
        PodList k8sPods = facts.get(getFactType().name());
        // Every pod listed counts, whatever its phase or node.
        int podCount = k8sPods.getItems().size();
        KubernetesClient k8sClient = facts.get(K8sFactType.CLUSTER.name());
        String clusterUrl = k8sClient.getMasterUrl().toString();
        logger.debug(getLabel("PODS_PER_CLUSTER", clusterUrl, podCount));
        // One value is checked per evaluation, keyed by the master URL.
        validateValue(podCount, K8sFactType.CLUSTER.getLabel(), k8sClient.getMasterUrl().toString());
        return false;
    }

    @Override
    protected String getSimpleLabel() {
        return "pods_per_cluster";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }

    @Override
    protected String getTitle() {
        return "Pods per cluster";
    }

    @Override
    public String getName() {
        return "infrastructure/pods per cluster rule";
    }

    @Override
    public String getDescription() {
        return "pods per cluster rule";
    }

    @Override
    protected K8sFactType getFactType() {
        return K8sFactType.PODS;
    }
}
