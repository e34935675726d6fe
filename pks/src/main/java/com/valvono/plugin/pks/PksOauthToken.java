package com.valvono.plugin.pks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The UAA token endpoint's reply: the access token on success, the error description on failure.
 * The reply's other fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PksOauthToken {

    @JsonProperty("access_token")
    private String access_token;

    @JsonProperty("error_description")
    private String error_description;

    public String getAccess_token() {
        return access_token;
    }

    public String getError_description() {
        return error_description;
    }
}
