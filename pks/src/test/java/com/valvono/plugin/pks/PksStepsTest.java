package com.valvono.plugin.pks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvono.plugin.pks.deletepkscluster.DeletePksClusterValidator;
import com.valvono.plugin.pks.listpksclusters.ListPksClustersValidator;
import com.valvono.workflow.plugin.StepPluginTask.WorkflowTaskResult;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.Host;
import stubs.StepRunner;
import stubs.pks.PksStandIn;

/**
 * The PKS steps against the stand-in on 127.0.0.1, in the order of a cluster's life.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PksStepsTest {
    private static final PksStandIn pks = new PksStandIn(Map.of("admin", "secret"));

    @BeforeAll
    static void start() throws Exception {
        // the trust store that surefire names for the clients
        pks.start(new File("target/pks-tls.p12"));
    }

    @AfterAll
    static void stop() {
        pks.stop();
    }

    private static WorkflowTaskResult run(String scenario, boolean success) throws Exception {
        Host host = StepRunner.run("scenarios/" + scenario + ".json");
        // The scenario name is the assertion message, so a failure shows which run went wrong.
        assertEquals(!success, host.failed, scenario);
        return host.results.get(0);
    }

    @Test
    @Order(1)
    void createGivesMasterIpsAfterPolling() throws Exception {
        WorkflowTaskResult result = run("create", true);
        assertEquals("0", result.getCode());
        // The output is a single master IP of the form 192.0.2.<n>.
        assertTrue(result.getOutput().matches("192\\.0\\.2\\.\\d+"), result.getOutput());
    }

    @Test
    @Order(2)
    void listGivesAllClustersOrOne() throws Exception {
        // Listing without a cluster name gives a JSON array, and listing with one gives a single
        // object.
        String all = run("list-all", true).getOutput();
        assertTrue(all.startsWith("[{") && all.contains("\"name\":\"web\""), all);
        // the create request's parameters: master host from name and domain, the worker count
        String one = run("list", true).getOutput();
        assertTrue(one.startsWith("{") && one.contains("\"kubernetes_master_host\":\"web.lab.test\"")
                && one.contains("\"kubernetes_worker_instances\":\"3\""), one);
    }

    @Test
    @Order(3)
    void getKubeConfig() throws Exception {
        String config = run("kubeconfig", true).getOutput();
        // The kube config comes out as JSON naming the master host at port 8443.
        assertTrue(config.contains("\"kind\":\"Config\"") && config.contains("web.lab.test:8443"), config);
    }

    @Test
    @Order(4)
    void failuresGetTheirCodes() throws Exception {
        // The cluster made by test 1 still exists, so the same create now fails with code "3".
        WorkflowTaskResult taken = run("create", false);
        assertEquals("3", taken.getCode());
        assertEquals("Could not create the PKS cluster: Cluster name web is already taken", taken.getMessage());

        WorkflowTaskResult login = run("wrong-password", false);
        assertEquals("1", login.getCode());
        assertEquals("Could not log in to the PKS API server", login.getMessage());
        // The server's reason is not in the message, only in the result's details.
        assertTrue(login.toString().contains("details=Bad credentials"), login.toString());
    }

    @Test
    @Order(5)
    void deleteRemovesTheCluster() throws Exception {
        WorkflowTaskResult deleted = run("delete", true);
        assertEquals("0", deleted.getCode());
        // After the delete, the list is an empty JSON array.
        assertEquals("[]", run("list-all", true).getOutput());

        WorkflowTaskResult unknown = run("delete-unknown", false);
        assertEquals("5", unknown.getCode());
        assertEquals("Could not delete the PKS cluster: Cluster no-such-cluster not found", unknown.getMessage());

        // The kube config of a deleted cluster fails with code "2".
        WorkflowTaskResult noConfig = run("kubeconfig", false);
        assertEquals("2", noConfig.getCode());
        assertEquals("Could not get the kube config of the PKS cluster: Cluster web not found", noConfig.getMessage());
    }

    @Test
    void validatorsCheckNameAndServerUnlessVariables() {
        // A name of 64 characters fails the length check, and the missing server is reported after
        // it.
        assertEquals(List.of("Cluster name has an invalid length", "PKS API server is required"),
                new DeletePksClusterValidator().validate(Map.of("cluster_name", "a".repeat(64))));
        // A server given as the variable "#{pks}" counts as present, while a leading hyphen makes
        // the name invalid.
        assertEquals(List.of("-bad is not a valid value for Cluster name"),
                new DeletePksClusterValidator().validate(Map.of("cluster_name", "-bad", "pks_api_server", "#{pks}")));
        // the list step's cluster name is optional; a value with a variable is checked only when known
        assertEquals(List.of("123 is not a valid value for Cluster name", "PKS API server is required"),
                new ListPksClustersValidator().validate(Map.of("cluster_name", "123", "pks_api_server", " ")));
        // The name contains a variable, so the name check is skipped even though it ends in "-".
        assertEquals(List.of(), new ListPksClustersValidator().validate(Map.of("cluster_name", "#{c}-", "pks_api_server", "h")));
        assertEquals(List.of(), new ListPksClustersValidator().validate(Map.of("pks_api_server", "127.0.0.1")));
    }
}
