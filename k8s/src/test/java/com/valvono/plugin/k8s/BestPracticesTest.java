package com.valvono.plugin.k8s;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvono.workflow.plugin.StepPluginTask.WorkflowTaskResult;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.Host;
import stubs.StepRunner;
import stubs.k8s.KubeApiServer;

/**
 * The best-practices step through the step runner, against a Kubernetes API stand-in seeded with
 * scenarios/cluster-bp.yaml: the default rule set, the rules of scenarios/rules.yaml (the mended
 * rules) and rule-set errors.
 */
class BestPracticesTest {
    private static KubeApiServer cluster;
    /** The report of scenarios/rules.yaml. */
    private static Map<String, String> rules;

    @BeforeAll
    static void start() throws Exception {
        // Seeding has to happen before the first run, because every scenario here reads the same
        // cluster state.
        cluster = new KubeApiServer().seed("scenarios/cluster-bp.yaml");
        cluster.writeKubeConfig(Paths.get("target/k8s-bp.kubeconfig"));
        // The rules file is passed as an absolute path, because tests run in the module folder. If
        // this run fails, the assertion in report() stops setup, and every test that reads rules
        // fails with it.
        rules = report(Scenarios.runWith("bestpractices-rules.json", "rules_file",
                Paths.get("scenarios/rules.yaml").toAbsolutePath().toString()));
    }

    @AfterAll
    static void stop() {
        cluster.stop();
    }

    /**
     * "object type/object name/rule title" to the failure message ("" when the rule passed).
     */
    private static Map<String, String> report(Host host) throws Exception {
        // Only the first result is read. Failing rules still leave the step successful, because
        // their failures live inside the XML output.
        WorkflowTaskResult result = host.results.get(0);
        assertTrue(result.isSuccess());
        Map<String, String> cases = new HashMap<>();
        // The output is parsed as UTF-8 XML. Each testsuite element is one object of the cluster.
        NodeList suites = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(result.getOutput().getBytes(StandardCharsets.UTF_8)))
                .getElementsByTagName("testsuite");
        for (int i = 0; i < suites.getLength(); i++) {
            Element suite = (Element) suites.item(i);
            NodeList tests = suite.getElementsByTagName("testcase");
            for (int j = 0; j < tests.getLength(); j++) {
                Element test = (Element) tests.item(j);
                NodeList failures = test.getElementsByTagName("failure");
                // A suite with package "Pod" and name "debug" that holds testcase "Allow naked
                // pods" gives the key "Pod/debug/Allow naked pods". A duplicate key keeps the last
                // case put, and only the first failure's message is kept.
                cases.put(suite.getAttribute("package") + "/" + suite.getAttribute("name") + "/"
                        + test.getAttribute("name"),
                        failures.getLength() == 0 ? "" : ((Element) failures.item(0)).getAttribute("message"));
            }
        }
        return cases;
    }

    @Test
    void defaultRuleSetReportsTheClusterFaults() throws Exception {
        // With Long.MAX_VALUE the limit is already met, so this returns the current count at once
        // as a baseline.
        long sockets = Scenarios.openSockets(Long.MAX_VALUE);
        Map<String, String> report = report(StepRunner.run("scenarios/bestpractices.json"));
        assertTrue(Scenarios.openSockets(sockets) <= sockets);

        assertEquals("Pod debug is not owned by a 'ReplicaSet', 'Deployment' or 'Job'",
                report.get("Pod/debug/Allow naked pods"));
        // An empty string means the test case exists and passed.
        assertEquals("", report.get("Pod/cart/Allow naked pods"));
        assertEquals("Container cart of pod cart uses image shop/cart:latest with the latest tag",
                report.get("Pod/cart/Allow latest image tag"));
        assertEquals("Pod metrics uses the host network", report.get("Pod/metrics/Allow host network"));
        assertEquals("Deployment cart has 2 unavailable replicas",
                report.get("Deployment/cart/Allow unavailable replicas"));
        assertEquals("Namespace batch has no resource quota",
                report.get("Namespace/batch/Require namespace resource quota"));
        assertEquals("", report.get("Namespace/shop/Require namespace resource quota"));
        assertEquals("creating has been waiting for more than 1 days", report.get("Pod/creating/Container creating age"));
        // The value 0 is the whole-cpu count the allocatable cpu rule reports for node-2, checked
        // against the default minimum of 1.
        assertEquals("Node 'node-2': Node allocatable cpu 0 is below the minimum 1",
                report.get("Node/node-2/Node allocatable cpu"));
    }

    @Test
    void nodeCapacityRulesReadTheCapacity() {
        // node-1: capacity 4000m cpu, 8167784Ki, 110 pods; allocatable 1 cpu, 1000000Ki, 10 pods
        assertEquals("", rules.get("Node/node-1/Node cpu capacity"));
        assertEquals("", rules.get("Node/node-1/Node memory capacity"));
        assertEquals("", rules.get("Node/node-1/Node pods capacity"));
        // The minimum of 2 comes from rules.yaml, and node-2's capacity counts as 1 whole cpu.
        assertEquals("Node 'node-2': Node cpu capacity 1 is below the minimum 2",
                rules.get("Node/node-2/Node cpu capacity"));
    }

    @Test
    void complexLabelsAreNotRequiredWhenFalse() {
        // No key at all means the rule produced no test case, which is different from a passing
        // case that maps to "".
        assertTrue(rules.keySet().stream().noneMatch(k -> k.endsWith("/Require complex labels for pods")));
    }

    @Test
    void latestApiVersionRuleRuns() {
        assertEquals("Deployment cart uses api version extensions/v1beta1, not apps/v1",
                rules.get("Deployment/cart/Require latest api version"));
        assertEquals("", rules.get("Deployment/api/Require latest api version"));
    }

    @Test
    void podsPerNodeIsFiledUnderTheNode() {
        assertEquals("Node 'node-1': Pods per node 2 is above the maximum 1", rules.get("Node/node-1/Pods per node"));
        // The same count must not also be filed under a pod of that name.
        assertNull(rules.get("Pod/node-1/Pods per node"));
    }

    @Test
    void replicaSetsWithUnavailableReplicasFail() {
        assertEquals("Replica set cart-5d8f has 2 unavailable replicas",
                rules.get("Replica set/cart-5d8f/Allow unavailable replicas"));
    }

    @Test
    void ruleSetErrorsEndWithTheirCodes() throws Exception {
        WorkflowTaskResult notBoolean = StepRunner.run("scenarios/bestpractices-boolean.json").results.get(0);
        assertFalse(notBoolean.isSuccess());
        // A rule value that is not a boolean ends the step with code "100" and a message naming
        // the rule.
        assertEquals("100", notBoolean.getCode());
        assertEquals("Rule deployment/pods/allow naked pods rule takes true or false", notBoolean.getMessage());

        WorkflowTaskResult none = StepRunner.run("scenarios/bestpractices-norules.json").results.get(0);
        assertFalse(none.isSuccess());
        // A rule set with no rules ends with code "51".
        assertEquals("51", none.getCode());
    }
}
