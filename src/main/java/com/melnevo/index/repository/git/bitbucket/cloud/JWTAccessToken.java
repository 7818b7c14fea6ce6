package com.melnevo.index.repository.git.bitbucket.cloud;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The access token Bitbucket Cloud grants an app installation in exchange for a JWT. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JWTAccessToken {

	@JsonProperty("access_token")
	private String accessToken;

	@JsonProperty("expires_in")
	private int expiresIn;

	/** Returns the token. */
	public String getAccessToken() {
		return accessToken;
	}

	/** Returns how many seconds the token is valid. */
	public int getExpiresIn() {
		return expiresIn;
	}
}
