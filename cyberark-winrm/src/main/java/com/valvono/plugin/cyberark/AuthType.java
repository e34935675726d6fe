package com.valvono.plugin.cyberark;

/**
 * The vault's logon methods; each names the path segment of its logon call
 * (PasswordVault/API/auth/{method}/Logon). The step's authtype value, upper-cased, names one.
 */
public enum AuthType {
	CYBERARK("CyberArk"), LDAP("LDAP"), RADIUS("RADIUS"), WINDOWS("Windows");

	final String method;

	AuthType(String method) {
		this.method = method;
	}
}
