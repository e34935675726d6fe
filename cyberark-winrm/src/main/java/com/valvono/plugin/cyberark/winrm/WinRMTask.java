/*
 * Fetches a credential from CyberArk and uses it to run one command on a remote host over WinRM,
 * then turns the outcome into a WorkflowTaskResult. All inputs arrive through setters before
 * execute runs. Execute first logs in to the vault with server, authtype, username, password,
 * sslignore and qreason, and looks up targetname in safeName. It then passes the credential, with
 * target, command, port, winrmssl and wrmauthtype, to WinRMRunner. Exceptions raised along the way
 * are caught and turned into a failed result.
 */
package com.valvono.plugin.cyberark.winrm;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.plugin.cyberark.AuthType;
import com.valvono.plugin.cyberark.CyberArkAuth;
import com.valvono.plugin.cyberark.CyberArkCredential;
import com.valvono.workflow.plugin.StepPluginTask;
import com.valvono.workflow.plugin.services.Workflows;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinRMTask implements StepPluginTask {

	private CyberArkAuth cyberark;
	private static final Logger log = LoggerFactory.getLogger("wfplugins.cyberark.winrm.task");
	private Workflows workflows;

	/**
	 * Address of the CyberArk server; the WinRM host is target.
	 */
	private String server;

    private AuthType authtype;

	/**
	 * Vault login secret, paired with username; the remote host credential comes from the vault at
	 * run time.
	 */
	private String password;

	private String username;

	private String command;
	private String target;

	/**
	 * Name looked up in the vault together with safeName.
	 */
	private String targetname;

	/**
	 * Only affects the vault connection; SSL for WinRM itself is winrmssl.
	 */
	private boolean sslignore;

	private String safeName;

	private boolean winrmssl; 

	private String wrmauthtype;

	private boolean qreason; 

	private int port;

	public String getSafeName() {
		return this.safeName;
	}
	public void setSafeName(String safeName) {
		this.safeName = safeName;
	}

	public boolean isQreason() {
		return qreason;
	}

	public void setQreason(boolean qreason) {
		this.qreason = qreason;
	}
	public boolean isWinrmssl() {
		return winrmssl;
	}

	public void setWinrmssl(boolean winrmssl) {
		this.winrmssl = winrmssl;
	}
	public String getWrmauthtype() {
		return wrmauthtype;
	}

	public void setWrmauthtype(String wrmauthtype) {
		this.wrmauthtype = wrmauthtype;
	}
	public boolean isSslignore() {
		return sslignore;
	}

	public void setSslignore(boolean sslignore) {
		this.sslignore = sslignore;
	}

	public String getTargetname() {
		return targetname;
	}

	public void setTargetname(String targetname) {
		this.targetname = targetname;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public void setAuthtypeString(String authtype) {
	
				 // A null or unrecognised value throws; the case of the input does not matter.
				 this.authtype = AuthType.valueOf(authtype.toUpperCase());  
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}


	@Override
	public String getTaskName() {
		return "WinRMTask";
	}

	@Override
	public WorkflowTaskResult execute() throws ValvonoException {
		WorkflowTaskResult result = null;

		log.debug("Executing CyberArk Task; WinRM Step");
		try {
			// Built per call from the current field values.
			this.cyberark = new CyberArkAuth(this.server, this.authtype, this.password, this.username, this.sslignore, this.qreason);
			CyberArkCredential cred = cyberark.getcredential(this.targetname, this.safeName);
		
			log.debug("Have CyberArc Credential, Username = : {} with AuthType {}", cred.username, this.authtype);
			WinRmToolResponse response = new WinRMRunner().executewinrm(this.target, cred, this.command, this.port, this.winrmssl, this.wrmauthtype);
		
			// Set only when the PowerShell process could not be started or read; a nonzero exit is
			// not a failure here.
			if (response.isExecutionFailure()) {
				log.error("WinRM execution failure", response.getException());
				result = new WorkflowTaskResult("Execution failure", -1, false, "", null);
			} else {
				// Any stderr text, even with a zero exit code, is recorded on the workflow.
				if (response.getStdErr().length() > 0) {
					workflows.recordError(response.getStdErr());
				}
				log.debug("{} {}", response.getStdOut(), response.getStdErr());
				// Success depends only on the exit code: exit 0 succeeds, while exit 1 yields a
				// failed result that still carries stdout.
				result = new WorkflowTaskResult(response.getStdOut(), response.getStatusCode(), response.getStatusCode() == 0, response.getStdOut(), null);
			}

		} catch (Exception e) {
			log.error("Failed with an exception of : {}",e.toString(), e);
			// Exceptions from vault login, lookup or the runner land here; the result uses the
			// exception text.
			result = new WorkflowTaskResult(e.toString(), "1", false,null, null);
		}

		return result;

	}

	@Override
	public Map<ManagedObjectReference, Boolean> getLockableResources() {
		Map<ManagedObjectReference, Boolean> lockables = new HashMap<ManagedObjectReference, Boolean>();
        //This step has no lockable resources
		return lockables;
	}

	@Override
	public Collection<? extends ManagedObjectReference> getRelatedObjects() {
		Set<ManagedObjectReference> relatedResources = new HashSet<ManagedObjectReference>();
		// Step has no related resources
		return relatedResources;
	}

	public void setWorkflows(Workflows workflows) {
		this.workflows = workflows;
	}

	public void setAuthtype(AuthType authtype) {
		this.authtype = authtype;
	}

}
