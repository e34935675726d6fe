/*
 * Counts the items in the NODES fact and checks that count against the configured minimum and
 * maximum, using the cluster's master URL as the identifier. initialize lets the parent read the
 * bounds, then requests the CLUSTER fact so that evaluate can get the KubernetesClient.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.infrastructure;

import com.valvono.events.model.ValvonoException;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateMinMaxIntRule;
import com.fasterxml.jackson.databind.JsonNode;

import io.fabric8.kubernetes.api.model.NodeList;
import io.fabric8.kubernetes.client.KubernetesClient;

import org.jeasy.rules.api.Facts;
import org.jeasy.rules.api.Rules;

/**
 * Rule to define the maximum number of nodes per cluster
 *
 */
public class NodesPerClusterRule extends TemplateMinMaxIntRule {

    public NodesPerClusterRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public void initialize(JsonNode jnode, Rules rules) throws ValvonoException {
        super.initialize(jnode, rules);
        // The CLUSTER fact supplies the client whose master URL names the cluster in the log and
        // the result.
        enableFactCheck(K8sFactType.CLUSTER);
    }

    @Override
    public boolean evaluate(Facts facts) {
        NodeList k8sNodes = facts.get(getFactType().name());
        // An empty node list gives a count of 0, which is still validated against the bounds.
        int nodeCount = k8sNodes.getItems().size();
        KubernetesClient k8sClient = facts.get(K8sFactType.CLUSTER.name());
        String clusterUrl = k8sClient.getMasterUrl().toString();
        logger.debug(getLabel("NODES_PER_CLUSTER", clusterUrl, nodeCount));
        // The master URL is read again here, and it is the same value as clusterUrl.
        validateValue(nodeCount, K8sFactType.CLUSTER.getLabel(), k8sClient.getMasterUrl().toString());

        return false;
    }

    @Override
    protected String getSimpleLabel() {
        return "nodes_per_cluster";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }

    @Override
    protected String getTitle() {
        return "Nodes per cluster";
    }

    @Override
    public String getName() {
        return "infrastructure/nodes per cluster rule";
    }

    @Override
    public String getDescription() {
        return "nodes per cluster rule";
    }

    @Override
    protected K8sFactType getFactType() {
        return K8sFactType.NODES;
    }
}
