package com.valvono.plugin.cyberark;

/**
 * An account's user name and password as retrieved from the vault.
 */
public class CyberArkCredential {
	public String username;
	public String password;

	public CyberArkCredential(String username, String password) {
		this.username = username;
		this.password = password;
	}
}
