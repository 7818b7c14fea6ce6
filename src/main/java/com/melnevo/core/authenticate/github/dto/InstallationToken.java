package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/** An access token of a GitHub App installation. */
public class InstallationToken {

	@JsonProperty("token")
	private String token = "";

	@JsonProperty("expires_at")
	private String expiresAt = "";

	/** Returns the token. */
	public String getToken() {
		return token;
	}

	/** Returns when the token expires. */
	public Instant getExpiresAt() {
		return Instant.parse(expiresAt);
	}
}
