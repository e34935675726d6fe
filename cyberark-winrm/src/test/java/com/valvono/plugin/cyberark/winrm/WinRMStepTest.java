/*
 * Tests the CyberArk WinRM step against a VaultServer started once from scenarios/vault.json and
 * stopped after all tests. The run helper points each scenario at the vault's actual port and
 * applies text replacements, so a single scenario file covers several logon methods and failures.
 * The tests check the connection settings shown in the output, failures with code 1, and the
 * PowerShell refusal recorded as an error. They also require vault.sessions() to return to zero,
 * meaning each logon was followed by a logoff.
 */
package com.valvono.plugin.cyberark.winrm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvono.workflow.plugin.StepPluginTask.WorkflowTaskResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import stubs.Host;
import stubs.StepRunner;
import stubs.cyberark.VaultServer;

class WinRMStepTest {
    private static VaultServer vault;

    @BeforeAll
    static void startVault() throws Exception {
        // run later reads vault.port() and writes it into each scenario in place of 18443.
        vault = new VaultServer(0, "scenarios/vault.json", new File("target/stand-in.p12"));
    }

    @AfterAll
    static void stopVault() {
        vault.stop();
    }

    /**
     * Runs a scenario pointed at the vault stand-in's port, with each pair of texts replaced.
     */
    private static Host run(String scenario, String... replace) throws Exception {
        // Scenarios name port 18443; that is replaced first with the vault's actual port, and then
        // the pairs are applied in order.
        String text = Files.readString(Path.of("scenarios", scenario)).replace("18443", String.valueOf(vault.port()));
        for (int i = 0; i < replace.length; i += 2) {
            text = text.replace(replace[i], replace[i + 1]);
        }
        Path file = Files.writeString(Path.of("target", "run-" + scenario), text);
        return StepRunner.run(file.toString());
    }

    /**
     * SEPARATE_THREAD runs the test on its own thread, so the 60-second limit can end it even
     * while it is blocked.
     */
    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // powershell waits for its input to close
    void commandRunsWithTheAccountFromTheVault() throws Exception {
        Host host = run("winrm.json");
        assertFalse(host.failed);
        // The output lists each connection setting; the password appears only as its length, 8
        // characters here.
        assertEquals("ComputerName: win-01.corp.test\nPort: 5985\nUseSSL: False\nAuthentication: Negotiate\n"
                + "User: Administrator\nPassword: 8 characters\nScriptBlock: Get-Service WinRM\n",
                host.results.get(0).getOutput());

        // These pairs switch the SSL scenario to the LDAP logon method, with another vault user
        // and password.
        host = run("winrm-ssl.json", "\"cyberark\"", "\"ldap\"", "svc-workflow", "ldap-workflow", "Vault-pw1", "Ldap-pw1");
        assertFalse(host.failed);
        assertTrue(host.results.get(0).getOutput().startsWith("ComputerName: win-01.corp.test\nPort: 5986\n"
                + "UseSSL: True\nAuthentication: Kerberos\nUser: svc-backup\nPassword: 10 characters\n"));
        // Zero open sessions after both runs shows that getcredential logged off each time.
        assertEquals(0, vault.sessions());
    }

    @Test
    void vaultFailuresEndTheTaskWithCodeOneAndLogOff() throws Exception {
        // The vault's 401 refusal text is expected to reach the task output.
        assertFailure(run("winrm-badpassword.json"), "401 Authentication failure for User [svc-workflow]");
        assertFailure(run("winrm-nosuchaccount.json"), "No account root in safe WinServers");
        // With sslignore off, the vault's certificate is checked, and the handshake is expected to
        // fail.
        assertFailure(run("winrm.json", "\"sslignore\": \"true\"", "\"sslignore\": \"false\""), "SSLHandshakeException");
        // Even the failing runs must leave no session open on the vault.
        assertEquals(0, vault.sessions());
    }

    /**
     * A vault failure must fail the task with code 1, and the output must contain the given text.
     */
    private static void assertFailure(Host host, String text) {
        WorkflowTaskResult result = host.results.get(0);
        assertTrue(host.failed);
        assertEquals("1", result.getCode());
        assertTrue(result.getOutput().contains(text), result.getOutput());
    }

    @Test
    void powershellRefusalIsRecordedAsError() throws Exception {
        // Replacing Negotiate with NTLM makes the command reject the parameter; the rejection is
        // expected only in errors, with code 1.
        Host host = run("winrm.json", "\"Negotiate\"", "\"NTLM\"");
        assertTrue(host.failed);
        assertEquals("1", host.results.get(0).getCode());
        assertEquals(List.of("Invoke-Command: cannot bind parameter 'Authentication': 'NTLM' is not a valid "
                + "AuthenticationMechanism\n"), host.errors);
    }
}
