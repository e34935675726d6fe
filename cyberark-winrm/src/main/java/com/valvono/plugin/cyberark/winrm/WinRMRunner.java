package com.valvono.plugin.cyberark.winrm;

import com.valvono.plugin.cyberark.CyberArkCredential;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinRMRunner  {
	private static Logger log = LoggerFactory.getLogger("wfplugins.cyberark.winrm.runner");

	private Runtime runtime;

	public WinRMRunner() {
		runtime = Runtime.getRuntime();
	}
	
	/**
	 * Executes a command against a remote host via WinRM, using PowerShell's Invoke-Command.
	 *
	 * @param hostaddress
	 *            the hostname or IP address
	 * @param cred
	 *            the credential used to authenticate on the remote host
	 * @param command
	 *            the command to execute
	 * @param port
	 *            WinRM port
	 * @param winrmssl
	 *            whether to pass the -UseSSL switch
	 * @param wrmauthtype
	 *            Authentication type. One of Negotiate, Basic, Kerberos, Digest,
	 *            CredSSP
	 * @return a WinRmToolResponse object describing the outcome
	 */
	public WinRmToolResponse executewinrm(String hostaddress, CyberArkCredential cred, String command, int port, boolean winrmssl, String wrmauthtype) {

		log.debug("HostAddress: {}, credusername: {}, command: {}, port: {}, UseSSL: {}, AuthType : {}", hostaddress, cred.username,
				command, port, winrmssl, wrmauthtype);

		String useSSLSwitch ="";
	
		if ( winrmssl == true) {
			useSSLSwitch ="-UseSSL";
		}
		String[] args = new String[] { "powershell", "-ExecutionPolicy", "Bypass", "-NoLogo", "-NoProfile", "-Command",
				String.format("Invoke-Command -Authentication '%s' -Port %s %s -ComputerName '%s' -Credential (New-Object System.Management.Automation.PSCredential ('%s', (ConvertTo-SecureString '%s' -AsPlainText -Force) ))  -ScriptBlock { %s } ",  escapeSingleQuoted(wrmauthtype), port, useSSLSwitch, escapeSingleQuoted(hostaddress),  escapeSingleQuoted(cred.username), escapeSingleQuoted(cred.password), command)};

		try {
			ProcessBuilder builder = new ProcessBuilder(args);
			Process process = builder.start();
			// Need to finish with the input stream otherwise the child process may block
			process.getOutputStream().close();
			// Drain stdout and stderr at once so the child process does not block on full buffers
			FutureTask<String> stdErr = new FutureTask<>(() -> readStream(process.getErrorStream()));
			new Thread(stdErr).start();
			String stdOut = readStream(process.getInputStream());
			return new WinRmToolResponse(process.waitFor(), stdOut, stdErr.get());
		} catch (IOException | InterruptedException | ExecutionException e) {
			log.error("IO exception reading process", e);
			return new WinRmToolResponse(e);
		}
		
	
	}

	// Escapes a value for use inside a single-quoted PowerShell string literal
	private static String escapeSingleQuoted(String value) {
		return value == null ? null : value.replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1");
	}

	private String readStream(InputStream input) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append('\n');
		}
		reader.close();
		return sb.toString();
	}

}
