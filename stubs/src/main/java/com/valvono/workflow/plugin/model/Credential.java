package com.valvono.workflow.plugin.model;

/**
 * Stand-in for the host's SDK: a user name and password kept by the host.
 */
public class Credential {
    private final String username;
    private final String password;

    public Credential(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
