/*
 * Tests the AKS kube config step against AzureStandIn, which is started once with a single
 * application id and secret and stopped after all tests. One scenario expects the kube config text
 * as the result output, carrying the cluster's server and current context. The other expects a
 * refused login to fail the task with code 1 and the error description as the message.
 */
package com.valvono.plugin.azure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Host;
import stubs.StepRunner;
import stubs.azure.AzureStandIn;

/**
 * Runs the step against the Azure stand-in; the surefire settings map the Azure host names to it
 * and trust its certificate.
 */
class AksGetKubeConfigTest {
    private static AzureStandIn azure;

    @BeforeAll
    static void startAzure() throws Exception {
        // app-1 with secret s3cret is the only pair given; the refused scenario expects the
        // invalid-secret message for app-1.
        azure = new AzureStandIn(Map.of("app-1", "s3cret")).start(new File("target"));
    }

    @AfterAll
    static void stopAzure() {
        azure.stop();
    }

    @Test
    void kubeConfigOfTheClusterInTheRecordsResourceGroup() throws Exception {
        Host host = StepRunner.run("scenarios/aks-kubeconfig.json");

        assertFalse(host.failed);
        assertEquals("Kube config of the AKS cluster retrieved", host.results.get(0).getMessage());
        String kubeConfig = host.results.get(0).getOutput();
        // The kube config is passed as the assertion message, so a mismatch prints it in full.
        assertTrue(kubeConfig.contains("server: https://aks-prod-rg-aks.hcp.azmk8s.io:443"), kubeConfig);
        assertTrue(kubeConfig.contains("current-context: aks-prod\n"), kubeConfig);
    }

    @Test
    void refusedLoginEndsWithTheOauthCodeAndTheErrorDescription() throws Exception {
        Host host = StepRunner.run("scenarios/aks-refused.json");

        assertTrue(host.failed);
        assertEquals("1", host.results.get(0).getCode());
        // The message is the error description from the token reply, word for word.
        assertEquals("Invalid client secret for application 'app-1'.", host.results.get(0).getMessage());
    }
}
