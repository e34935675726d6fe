package com.valvono.plugin.azure.getakskubeconfig;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Reply of the Azure AD token endpoint: the access token, or the error description when the
 * login was refused. Other reply fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class AzureOauthToken {

	private String access_token;
	private String error_description;

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getError_description() {
		return error_description;
	}

	public void setError_description(String error_description) {
		this.error_description = error_description;
	}
}
