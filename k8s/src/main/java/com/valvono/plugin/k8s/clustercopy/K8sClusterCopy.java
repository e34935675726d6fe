/*
 * Copies a Kubernetes cluster's namespaced objects into another cluster through two fabric8
 * clients. copyCluster walks the source namespaces, skips the excluded ones and makes sure each
 * remaining namespace exists in the destination. It then passes the objects of eight kinds, listed
 * per namespace, to one create method per kind. Each create method looks for an object of the same
 * name and namespace in the destination, strips source-assigned metadata with cleanMetadata plus
 * some kind-specific status and spec fields, and creates the object. The listed objects are
 * changed in place before creation, and nothing is written back through the source client.
 */
package com.valvono.plugin.k8s.clustercopy;

import com.valvono.workflow.plugin.services.Labels;

import io.fabric8.kubernetes.api.KubernetesHelper;
import io.fabric8.kubernetes.api.model.ConfigMap;
import io.fabric8.kubernetes.api.model.ConfigMapList;
import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.api.model.Namespace;
import io.fabric8.kubernetes.api.model.NamespaceList;
import io.fabric8.kubernetes.api.model.ObjectMeta;
import io.fabric8.kubernetes.api.model.PodSpec;
import io.fabric8.kubernetes.api.model.ReplicationController;
import io.fabric8.kubernetes.api.model.ReplicationControllerList;
import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.api.model.SecretList;
import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.ServiceList;
import io.fabric8.kubernetes.api.model.ServiceSpec;
import io.fabric8.kubernetes.api.model.extensions.DaemonSet;
import io.fabric8.kubernetes.api.model.extensions.DaemonSetList;
import io.fabric8.kubernetes.api.model.extensions.Deployment;
import io.fabric8.kubernetes.api.model.extensions.DeploymentList;
import io.fabric8.kubernetes.api.model.extensions.Ingress;
import io.fabric8.kubernetes.api.model.extensions.IngressList;
import io.fabric8.kubernetes.api.model.extensions.ReplicaSet;
import io.fabric8.kubernetes.api.model.extensions.ReplicaSetList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.NonNamespaceOperation;
import io.fabric8.kubernetes.client.dsl.Resource;
import io.fabric8.kubernetes.client.dsl.RollableScalableResource;
import io.fabric8.kubernetes.client.dsl.ScalableResource;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class K8sClusterCopy {

    /**
     * Uses the same logger category as K8sClusterCopyTask, so the per-object messages here and the
     * task's start and error messages end up in one log stream.
     */
    private static final Logger log = LoggerFactory.getLogger("k8s.clustercopy");

    private Labels labels;

    public K8sClusterCopy(Labels labels) {
        this.labels = labels;
    }

    /**
     * Copies each non-excluded namespace and its namespaced resources from srcClient to dstClient.
     * A resource whose name already exists in the destination namespace is skipped with a warning,
     * never overwritten. Resources created before an exception stay in the destination.
     */
    public void copyCluster(KubernetesClient srcClient, KubernetesClient dstClient) {

        // The namespace list is read once from the source. Each entry's name then drives the
        // destination check and every namespaced source list below.
        for (Namespace namespace : srcClient.namespaces().list().getItems()) {
            String namespaceName = namespace.getMetadata().getName();

            // System namespaces are left out, because the destination cluster runs its own.
            if (!excludedNamspaces.contains(namespaceName)) {

                // Create namespace if needed
                if (dstClient.namespaces().withName(namespaceName).get() != null) {
                    // An existing namespace is reused, and its resources are still copied into it.
                    log.warn("Namespace \"{}\" already exists", namespaceName);
                } else {
                    // The namespace is created from the cleaned source object, so its name, labels
                    // and annotations carry over.
                    log.info("Creating namespace \"{}\"", namespaceName);
                    // The namespace is created before any of its resources, because namespaced
                    // creates need it to exist.
                    dstClient.namespaces().create(cleanNamespace(namespace));
                }

                // Now copy over resources in namespace
                createServices(dstClient, srcClient.services().inNamespace(namespaceName).list().getItems());
                // Each kind is listed from the source only within this namespace and handed over
                // as a whole list. Kinds are handled strictly in this order, so an exception in
                // one kind leaves the later kinds and later namespaces uncopied.
                createReplicationControllers(dstClient, srcClient.replicationControllers().inNamespace(namespaceName).list().getItems());
                createReplicaSets(dstClient, srcClient.extensions().replicaSets().inNamespace(namespaceName).list().getItems());
                createDeployments(dstClient, srcClient.extensions().deployments().inNamespace(namespaceName).list().getItems());
                createConfigMaps(dstClient, srcClient.configMaps().inNamespace(namespaceName).list().getItems());
                createSecrets(dstClient, srcClient.secrets().inNamespace(namespaceName).list().getItems());
                createDaemonSets(dstClient, srcClient.extensions().daemonSets().inNamespace(namespaceName).list().getItems());
                createIngresses(dstClient, srcClient.extensions().ingresses().inNamespace(namespaceName).list().getItems());
            }
        }
    }

    /**
     * Clears the fields the source API server assigned (uid, selfLink, resourceVersion,
     * generation) so the destination assigns its own. A create that carries a resourceVersion is
     * rejected. Owner references name source uids, so they are cleared too. The object is changed
     * in place, and anything that is not HasMetadata throws ClassCastException.
     */
    private void cleanMetadata(Object resource) {
        // Works for every kind in this class, because Namespace and all eight copied kinds expose
        // their ObjectMeta through HasMetadata. Name, namespace, labels and annotations are left
        // as they were.
        ObjectMeta meta = ((HasMetadata) resource).getMetadata();
        meta.setUid(null);
        meta.setSelfLink(null);
        meta.setResourceVersion(null);
        meta.setGeneration(null);
        meta.setOwnerReferences(null);
    }

    /**
     * Namespace gets the shared metadata cleanup and also loses its status, which was reported by
     * the source cluster. The same object is returned and passed straight to the create call.
     */
    private Namespace cleanNamespace(Namespace namespace) {
        cleanMetadata(namespace);
        namespace.setStatus(null);
        return namespace;
    }

    private void createServices(KubernetesClient kubeClient, List<Service> services) {
        for (Service service : services) {
            String name = service.getMetadata().getName();
            String namespace = service.getMetadata().getNamespace();

            // The lookup goes to the destination client under the source object's own namespace,
            // which the loop in copyCluster has already created or found.
            Service existingService = kubeClient.services().inNamespace(namespace).withName(name).get();
            // A name match alone is enough to skip. The existing object is not compared with the
            // source one.
            if (existingService != null && existingService.getMetadata().getNamespace().equals(namespace)) {
                log.warn("Service \"{}\" in namespace \"{}\" already exists", name, namespace);
                continue;
            }

            // Cleanup runs only after the existence check, so a skipped service is left
            // unmodified.
            cleanMetadata(service);
            ServiceSpec spec = service.getSpec();
            // The source cluster IP may lie outside the destination's service range or already be
            // taken. Clearing it lets the destination allocate one. A headless service keeps "None".
            if (!"None".equals(spec.getClusterIP())) {
                spec.setClusterIP(null);
            }

            log.info("Creating service \"{}\" in namespace \"{}\"", name, namespace);

            // No inNamespace is given here. The object still carries its source namespace in its
            // metadata, because cleanMetadata does not touch that field.
            kubeClient.services().create(service);
        }
    }

    /**
     * Same flow as createServices, but it also clears status and four pod template fields. For an
     * empty list the guard skips the loop, so no destination request is made.
     */
    private void createReplicationControllers(KubernetesClient kubeClient, List<ReplicationController> replicationControllers) {
        if (!replicationControllers.isEmpty()) {
            for (ReplicationController replicationController : replicationControllers) {
                String name = replicationController.getMetadata().getName();
                String namespace = replicationController.getMetadata().getNamespace();

                ReplicationController existingReplicationController = kubeClient.replicationControllers().inNamespace(namespace).withName(name).get();
                if (existingReplicationController != null && existingReplicationController.getMetadata().getNamespace().equals(namespace)) {
                    log.warn("Replication controller \"{}\" in namespace \"{}\" already exists", name, namespace);
                    continue;
                }

                // From here on the listed object itself is changed and then sent. It is not copied
                // first.
                cleanMetadata(replicationController);
                // Status is reported by the destination cluster, not copied.
                replicationController.setStatus(null);
                // These pod template fields are cleared so the destination API server fills in its
                // own defaults.
                PodSpec spec = replicationController.getSpec().getTemplate().getSpec();
                spec.setSecurityContext(null);
                spec.setDnsPolicy(null);
                spec.setTerminationGracePeriodSeconds(null);
                spec.setRestartPolicy(null);

                log.info("Creating replication controller \"{}\" in namespace \"{}\"", name, namespace);

                // Only status and the four template fields differ from the source. The replica
                // count, selector and containers are sent as listed.
                kubeClient.replicationControllers().create(replicationController);
            }
        }
    }

    /**
     * Replica sets are read and written through the extensions API group, the same group
     * copyCluster lists them from.
     */
    private void createReplicaSets(KubernetesClient kubeClient, List<ReplicaSet> replicaSets) {
        if (!replicaSets.isEmpty()) {
            for (ReplicaSet replicaSet : replicaSets) {
                String name = replicaSet.getMetadata().getName();
                String namespace = replicaSet.getMetadata().getNamespace();

                ReplicaSet existingReplicaSet = kubeClient.extensions().replicaSets().inNamespace(namespace).withName(name).get();
                if (existingReplicaSet != null && existingReplicaSet.getMetadata().getNamespace().equals(namespace)) {
                    log.warn("Replica set \"{}\" in namespace \"{}\" already exists", name, namespace);
                    continue;
                }

                // With owner references cleared, a replica set that belonged to a deployment in
                // the source arrives in the destination with no link to the copied deployment.
                cleanMetadata(replicaSet);
                // Cleared for the same reasons as the replication controller fields above.
                replicaSet.setStatus(null);
                PodSpec spec = replicaSet.getSpec().getTemplate().getSpec();
                spec.setSecurityContext(null);
                spec.setDnsPolicy(null);
                spec.setTerminationGracePeriodSeconds(null);
                spec.setRestartPolicy(null);

                log.info("Creating replica set \"{}\" in namespace \"{}\"", name, namespace);

                kubeClient.extensions().replicaSets().create(replicaSet);
            }
        }
    }

    /**
     * Deployments come after the replica sets of the same namespace and get the same cleanup as
     * the controllers. Their strategy and replica count are left untouched.
     */
    private void createDeployments(KubernetesClient kubeClient, List<Deployment> deployments) {
        if (!deployments.isEmpty()) {
            for (Deployment deployment : deployments) {
                String name = deployment.getMetadata().getName();
                String namespace = deployment.getMetadata().getNamespace();

                Deployment existingDeployment = kubeClient.extensions().deployments().inNamespace(namespace).withName(name).get();
                if (existingDeployment != null && existingDeployment.getMetadata().getNamespace().equals(namespace)) {
                    log.warn("Deployment \"{}\" in namespace \"{}\" already exists", name, namespace);
                    continue;
                }

                cleanMetadata(deployment);
                // Cleared for the same reasons as the replication controller fields above.
                deployment.setStatus(null);
                PodSpec spec = deployment.getSpec().getTemplate().getSpec();
                spec.setSecurityContext(null);
                spec.setDnsPolicy(null);
                spec.setTerminationGracePeriodSeconds(null);
                spec.setRestartPolicy(null);

                log.info("Creating deployment \"{}\" in namespace \"{}\"", name, namespace);

                kubeClient.extensions().deployments().create(deployment);
            }
        }
    }

    /**
     * Config maps need only the shared metadata cleanup. Their data is copied exactly as listed.
     */
    private void createConfigMaps(KubernetesClient kubeClient, List<ConfigMap> configMaps) {
        if (!configMaps.isEmpty()) {
            for (ConfigMap configMap : configMaps) {
                String name = configMap.getMetadata().getName();
                String namespace = configMap.getMetadata().getNamespace();

                ConfigMap existingConfigMap = kubeClient.configMaps().inNamespace(namespace).withName(name).get();
                if (existingConfigMap != null && existingConfigMap.getMetadata().getNamespace().equals(namespace)) {
                    log.warn("Config map \"{}\" in namespace \"{}\" already exists", name, namespace);
                    continue;
                }

                cleanMetadata(configMap);

                log.info("Creating config map \"{}\" in namespace \"{}\"", name, namespace);

                kubeClient.configMaps().create(configMap);
            }
        }
    }

    /**
     * Secrets other than service account tokens are copied with their data unchanged. The type
     * check comes before the destination lookup, so a skipped token costs no request and logs
     * nothing.
     */
    private void createSecrets(KubernetesClient kubeClient, List<Secret> secrets) {
        for (Secret secret : secrets) {
            // Service account tokens are skipped because each cluster creates its own for its
            // service accounts. Copying them would carry the source cluster's credentials.
            if (secret.getType().equals("kubernetes.io/service-account-token")) {
                continue;
            }

            String name = secret.getMetadata().getName();
            String namespace = secret.getMetadata().getNamespace();

            Secret existingSecret = kubeClient.secrets().inNamespace(namespace).withName(name).get();
            if (existingSecret != null && existingSecret.getMetadata().getNamespace().equals(namespace)) {
                log.warn("Secret \"{}\" in namespace \"{}\" already exists", name, namespace);
                continue;
            }

            cleanMetadata(secret);

            log.info("Creating secret \"{}\" in namespace \"{}\"", name, namespace);

            kubeClient.secrets().create(secret);
        }
    }

    /**
     * Daemon sets get the same status and pod template clearing as the controllers, and they go
     * through the extensions API group.
     */
    private void createDaemonSets(KubernetesClient kubeClient, List<DaemonSet> daemonSets) {
        if (!daemonSets.isEmpty()) {
            for (DaemonSet daemonSet : daemonSets) {
                String name = daemonSet.getMetadata().getName();
                String namespace = daemonSet.getMetadata().getNamespace();

                DaemonSet existingDaemonSet = kubeClient.extensions().daemonSets().inNamespace(namespace).withName(name).get();
                if (existingDaemonSet != null && existingDaemonSet.getMetadata().getNamespace().equals(namespace)) {
                    log.warn("Daemon set \"{}\" in namespace \"{}\" already exists", name, namespace);
                    continue;
                }

                cleanMetadata(daemonSet);
                // Cleared for the same reasons as the replication controller fields above.
                daemonSet.setStatus(null);
                PodSpec spec = daemonSet.getSpec().getTemplate().getSpec();
                spec.setSecurityContext(null);
                spec.setDnsPolicy(null);
                spec.setTerminationGracePeriodSeconds(null);
                spec.setRestartPolicy(null);

                log.info("Creating daemon set \"{}\" in namespace \"{}\"", name, namespace);

                kubeClient.extensions().daemonSets().create(daemonSet);
            }
        }
    }

    /**
     * Ingresses keep their rules and backends as listed. Only metadata and status are cleared.
     */
    private void createIngresses(KubernetesClient kubeClient, List<Ingress> ingresses) {
        if (!ingresses.isEmpty()) {
            for (Ingress ingress : ingresses) {
                String name = ingress.getMetadata().getName();
                String namespace = ingress.getMetadata().getNamespace();

                Ingress existingIngress = kubeClient.extensions().ingresses().inNamespace(namespace).withName(name).get();
                if (existingIngress != null && existingIngress.getMetadata().getNamespace().equals(namespace)) {
                    log.warn("Ingress \"{}\" in namespace \"{}\" already exists", name, namespace);
                    continue;
                }

                cleanMetadata(ingress);
                // Ingress status holds load balancer addresses from the source cluster.
                ingress.setStatus(null);

                log.info("Creating ingress \"{}\" in namespace \"{}\"", name, namespace);

                kubeClient.extensions().ingresses().create(ingress);
            }
        }
    }

    /**
     * Writes the YAML form of any model object to the info log. A serialization failure comes out
     * as IOException for the caller to handle.
     */
    private void logYaml(Object object) throws IOException {
        log.info(KubernetesHelper.toYaml(object));
    }

    /**
     * Namespaces whose names match exactly are never copied.
     */
    private static final List<String> excludedNamspaces = Arrays.asList(
            "kube-system",
            "azure-system"
    );
}
