package com.valvono.plugin.k8s;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.fabric8.kubernetes.api.model.ConfigMap;
import io.fabric8.kubernetes.client.KubernetesClient;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.Host;
import stubs.StepRunner;
import stubs.k8s.KubeApiServer;

/**
 * Deploy, remove, cluster copy and add to inventory through the step runner, against two
 * Kubernetes API stand-ins whose kube configs the scenarios read from target/.
 */
class K8sStepsTest {
    private KubeApiServer clusterA;
    private KubeApiServer clusterB;

    @BeforeEach
    void start() throws Exception {
        clusterA = new KubeApiServer();
        clusterB = new KubeApiServer();
        clusterA.writeKubeConfig(Paths.get("target/k8s-a.kubeconfig"));
        clusterB.writeKubeConfig(Paths.get("target/k8s-b.kubeconfig"));
    }

    @AfterEach
    void stop() {
        clusterA.stop();
        clusterB.stop();
    }

    /**
     * The last result is taken because a step may record more than one. A run with no results
     * throws IndexOutOfBoundsException here.
     */
    private static String code(Host host) {
        return host.results.get(host.results.size() - 1).getCode();
    }

    @Test
    void deployCreatesEveryDocumentOfTheManifest() throws Exception {
        // This is a baseline socket count, taken before the step runs.
        long sockets = Scenarios.openSockets(Long.MAX_VALUE);
        Host host = StepRunner.run("scenarios/deploy.json");

        assertFalse(host.failed);
        assertTrue(Scenarios.openSockets(sockets) <= sockets);
        assertEquals("0", code(host));
        // try-with-resources closes the client, so the test's own connection does not stay open.
        try (KubernetesClient client = clusterA.client()) {
            assertNotNull(client.namespaces().withName("web").get());
            // The value 2 is the replica count that the manifest's deployment must arrive with.
            assertEquals(2, client.extensions().deployments().inNamespace("web").withName("web").get()
                    .getSpec().getReplicas());
        }
    }

    @Test
    void removeDeletesTheManifestObjects() throws Exception {
        // The deploy runs first so that remove has objects to delete.
        StepRunner.run("scenarios/deploy.json");
        Host host = StepRunner.run("scenarios/remove.json");

        assertFalse(host.failed);
        assertEquals("0", code(host));
        try (KubernetesClient client = clusterA.client()) {
            assertNull(client.extensions().deployments().inNamespace("web").withName("web").get());
        }
    }

    @Test
    void clusterCopyCreatesWhatIsMissingAndSkipsWhatExists() throws Exception {
        // Only cluster A is seeded, so everything found in B afterwards came from the copy.
        clusterA.seed("scenarios/cluster-a.yaml");

        long sockets = Scenarios.openSockets(Long.MAX_VALUE);
        assertFalse(StepRunner.run("scenarios/clustercopy.json").failed);
        assertTrue(Scenarios.openSockets(sockets) <= sockets);
        try (KubernetesClient client = clusterB.client()) {
            // The names are sorted because the list order is not relied on.
            assertEquals(List.of("team-a", "team-b"), client.namespaces().list().getItems().stream()
                    .map(n -> n.getMetadata().getName()).sorted().collect(Collectors.toList()));
            // The ordinary service arrives in B without a cluster IP, while the headless one below
            // keeps "None".
            assertNull(client.services().inNamespace("team-a").withName("shop").get().getSpec().getClusterIP());
            assertEquals("None", client.services().inNamespace("team-a").withName("shop-pods").get().getSpec().getClusterIP());
            // Exactly one secret may exist in team-b after the copy.
            assertEquals(List.of("db-password"), client.secrets().inNamespace("team-b").list().getItems().stream()
                    .map(s -> s.getMetadata().getName()).collect(Collectors.toList()));

            ConfigMap settings = client.configMaps().inNamespace("team-a").withName("shop-settings").get();
            // This changes the copied config map in B before a second copy. The copy must then
            // keep "USD", because objects that already exist are skipped rather than replaced.
            settings.getData().put("currency", "USD");
            client.configMaps().inNamespace("team-a").createOrReplace(settings);
            assertFalse(StepRunner.run("scenarios/clustercopy.json").failed);
            assertEquals("USD", client.configMaps().inNamespace("team-a").withName("shop-settings").get()
                    .getData().get("currency"));
        }
    }

    @Test
    void addToInventoryRegistersTheServerFromTextOrFile() throws Exception {
        // The stored auth blob must equal the kube config text exactly, decoded as UTF-8.
        String kubeconfig = new String(Files.readAllBytes(Paths.get("scenarios/cluster-c.kubeconfig")),
                StandardCharsets.UTF_8);
        Host host = StepRunner.run("scenarios/addtoinv.json");
        assertFalse(host.failed);
        assertEquals(List.of("cluster-c"), host.addedServers);
        assertEquals(kubeconfig, authBlob(host, "cluster-c"));

        // The second run passes the kube config as an absolute file path instead of text, and the
        // stored blob must be the same.
        host = Scenarios.runWith("addtoinv-file.json", "configuration",
                Paths.get("scenarios/cluster-c.kubeconfig").toAbsolutePath().toString());
        assertFalse(host.failed);
        assertEquals(kubeconfig, authBlob(host, "cluster-c"));
    }

    private static Object authBlob(Host host, String server) {
        // The server is looked up by name, and its credential map holds the kube config under
        // "authInfo.authBlob".
        return host.credentials.get(host.find(server)).get("authInfo.authBlob");
    }

    @Test
    void failuresEndWithTheirCodes() throws Exception {
        // This deploy leaves objects in cluster A, which the following failing scenarios run
        // against. They end with codes "9", "10" and "3".
        StepRunner.run("scenarios/deploy.json");
        assertEquals("9", code(StepRunner.run("scenarios/deploy-create.json")));
        assertEquals("10", code(StepRunner.run("scenarios/deploy-update.json")));
        assertEquals("3", code(StepRunner.run("scenarios/deploy-namespace.json")));

        Host invalid = StepRunner.run("scenarios/deploy-invalid.json");
        assertTrue(invalid.failed);
        // An invalid scenario fails before anything is submitted.
        assertTrue(invalid.submitted.isEmpty());
        // A manifest that is only a document separator has no documents and ends with code "6".
        Host empty = Scenarios.runWith("deploy.json", "manifest", "---\n");
        assertTrue(empty.failed);
        assertEquals("6", code(empty));

        assertEquals("0", code(StepRunner.run("scenarios/remove.json")));
        // A second remove finds nothing to delete and ends with code "11".
        Host again = StepRunner.run("scenarios/remove.json");
        assertTrue(again.failed);
        assertEquals("11", code(again));

        Host unreadable = StepRunner.run("scenarios/addtoinv-unreadable.json");
        assertTrue(unreadable.failed);
        assertEquals("2", code(unreadable));
        // An unreadable config fails with code "2" and registers no server.
        assertTrue(unreadable.addedServers.isEmpty());
    }
}
