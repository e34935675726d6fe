/*
 * Defines a node in a tree of configuration templates. Each entry knows its parent and a simple
 * label, and builds a dotted full label by walking up the tree. Result reporting and fact-type
 * enabling are forwarded to the root. All entries share one static Labels instance for message
 * lookup, which must be set before any label is resolved. K8sFactType maps each kind of cluster
 * object to a label key and a function that fetches that object from a client.
 */
package com.valvono.plugin.k8s.bestpractices.rules.templates;

import com.valvono.plugin.k8s.bestpractices.K8sRuleResults;
import com.valvono.workflow.plugin.services.Labels;

import io.fabric8.kubernetes.client.KubernetesClient;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TemplateEntry {

    public TemplateEntry(TemplateEntry parent, K8sRuleResults results) {
        this.parent = parent;
        this.results = results;
    }

    public static void setLabels(Labels l) { labels = l; }

    protected static Labels getLabels() { return labels; }

    protected static String getLabel(String key) {
        return getLabels().getLabel(key);
    }

    protected static String getLabel(String key, Object...args) {
        return getLabels().getLabel(key, args);
    }

    protected abstract String getSimpleLabel();

    /**
     * Builds a dotted path, for example "pods" from the parent and "replicas" here gives
     * "pods.replicas". A non-null simple label needs a parent, because parent is dereferenced
     * without a check; an entry returning null ends the chain.
     */
    public String getFullLabel() {
        String lbl = getSimpleLabel();
        if (lbl == null) {
            return null;
        }

        String pName = parent.getFullLabel();
        if (pName == null) {
            return lbl;
        }
        return pName + "." + lbl;
    }

    protected abstract boolean getRequired();
    
    protected TemplateEntry getParent() {
        return parent;
    }

    protected K8sRuleResults getResults() {
        // Results always come from the root, so the results passed to a child's constructor are
        // used only when that entry has no parent.
        return getParent() != null ? getParent().getResults() : results;
    }

    protected void addRuleExecutionError(String ruleName, String objectType, String objectName, String error) {
        getResults().addRuleExecutionError(ruleName, objectType, objectName, error);
    }

    protected void addRuleExecutionFailure(String ruleName, String objectType, String objectName, String failure) {
        getResults().addRuleExecutionFailure(ruleName, objectType, objectName, failure);
    }

    protected void addRuleExecution(String ruleName, String objectType, String objectName) {
        getResults().addRuleExecution(ruleName, objectType, objectName);
    }

    /**
     * Each constant pairs a label key with a function that produces the fact object placed into
     * the rules engine under the constant's name.
     */
    public enum K8sFactType {
        /**
         * NOFACT has no key and no fetch function, so getLabel returns null for it;
         * TemplateRule.initialize never enables it.
         */
        NOFACT(null, null),

        /**
         * The cluster fact is the client itself rather than a fetched list.
         */
        CLUSTER("CLUSTER_LABEL", K8sFactType::cluster),

        NODES("NODE_LABEL", K8sFactType::nodes),
        PODS("POD_LABEL", K8sFactType::pods),
        NAMESPACES("NAMESPACE_LABEL", K8sFactType::namespaces),
        SERVICES("SERVICE_LABEL", K8sFactType::services),
        PERSISTENT_VOLUME_CLAIMS("PERSISTENT_VOLUME_CLAIM_LABEL", K8sFactType::persistentVolumeClaims),
        PERSISTENT_VOLUMES("PERSISTENT_VOLUME_LABEL", K8sFactType::persistentVolumes),
        REPLICATION_CONTROLLERS("REPLICATION_CONTROLLER_LABEL", K8sFactType::replicationControllers),

        /**
         * These types are listed through the client's extensions API group.
         */
        DEPLOYMENTS("DEPLOYMENT_LABEL", K8sFactType::deployments),
        DAEMON_SETS("DAEMON_SET_LABEL", K8sFactType::daemonSets),
        REPLICA_SETS("REPLICA_SET_LABEL", K8sFactType::replicaSets),
        INGRESSES("INGRESS_LABEL", K8sFactType::ingresses),
        JOBS("JOB_LABEL", K8sFactType::jobs),
        NETWORK_POLICIES("NETWORK_POLICY_LABEL", K8sFactType::networkPolicies),

        RESOURCE_QUOTAS("RESOURCE_QUOTA_LABEL", K8sFactType::resourceQuotas);

        private static Object cluster(KubernetesClient k8sClient) {
            return k8sClient;
        }
        
        private static Object nodes(KubernetesClient k8sClient) {
            return k8sClient.nodes().list();
        }

        private static Object pods(KubernetesClient k8sClient) {
            return k8sClient.pods().list();
        }

        private static Object namespaces(KubernetesClient k8sClient) {
            return k8sClient.namespaces().list();
        }

        private static Object services(KubernetesClient k8sClient) {
            return k8sClient.services().list();
        }

        private static Object persistentVolumeClaims(KubernetesClient k8sClient) {
            return k8sClient.persistentVolumeClaims().list();
        }

        private static Object persistentVolumes(KubernetesClient k8sClient) {
            return k8sClient.persistentVolumes().list();
        }

        private static Object replicationControllers(KubernetesClient k8sClient) {
            return k8sClient.replicationControllers().list();
        }

        private static Object deployments(KubernetesClient k8sClient) {
            return k8sClient.extensions().deployments().list();
        }

        private static Object daemonSets(KubernetesClient k8sClient) {
            return k8sClient.extensions().daemonSets().list();
        }

        private static Object replicaSets(KubernetesClient k8sClient) {
            return k8sClient.extensions().replicaSets().list();
        }

        private static Object ingresses(KubernetesClient k8sClient) {
            return k8sClient.extensions().ingresses().list();
        }

        private static Object jobs(KubernetesClient k8sClient) {
            return k8sClient.extensions().jobs().list();
        }

        private static Object networkPolicies(KubernetesClient k8sClient) {
            return k8sClient.extensions().networkPolicies().list();
        }

        private static Object resourceQuotas(KubernetesClient k8sClient) {
            return k8sClient.resourceQuotas().list();
        }

        K8sFactType(String key, Function<KubernetesClient, Object> objFunc) {
            this.key = key;
            this.objFunc = objFunc;
        }

        /**
         * The label is resolved once per constant and cached, so it reflects whichever Labels was
         * set at first use.
         */
        public String getLabel() {
            if (label == null) {
                label = (key == null) ? null : getLabels().getLabel(key);
            }
            return label;
        }

        public Object getObject(KubernetesClient k8sClient) {
            return objFunc.apply(k8sClient);
        }

        private String key;
        private Function<KubernetesClient, Object> objFunc;
        private String label = null;
    }

    /**
     * Each entry passes the request to its parent, so the root of the tree must override this to
     * actually collect the fact types.
     */
    public void enableFactCheck(K8sFactType factType) {
        parent.enableFactCheck(factType);
    }

    /**
     * Static and shared by every entry and by K8sFactType.
     */
    private static Labels labels = null;
    private TemplateEntry parent = null;
    private final K8sRuleResults results;

    protected static Logger logger = LoggerFactory.getLogger("k8s.bestpractice");        // NOSONAR
}
