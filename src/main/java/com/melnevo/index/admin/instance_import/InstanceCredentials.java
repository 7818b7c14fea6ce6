/*
 * Holds the URL and the optional username and API token for reaching another instance, in a form
 * that both Jackson and Java serialization can write and read. toServerDetails passes all three
 * values on, while asRedacted returns a copy that keeps only the URL.
 */
package com.melnevo.index.admin.instance_import;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.ServerDetails;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

@IndexValueClass
public class InstanceCredentials implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final String melnevoUrl;

	@JsonProperty
	private final @Nullable String username;

	@JsonProperty
	private final @Nullable String apiToken;

	/**
	 * Jackson builds instances through this constructor, and a username or token missing from the
	 * JSON arrives here as null.
	 */
	@JsonCreator
	public InstanceCredentials(@JsonProperty String melnevoUrl, @JsonProperty @Nullable String username,
							   @JsonProperty @Nullable String apiToken) {
		this.melnevoUrl = melnevoUrl;
		this.username = username;
		this.apiToken = apiToken;
	}

	public String getMelnevoUrl() {
		return melnevoUrl;
	}

	public @Nullable String getUsername() {
		return username;
	}

	public @Nullable String getApiToken() {
		return apiToken;
	}

	public ServerDetails toServerDetails() {
		return new ServerDetails(melnevoUrl, username, apiToken);
	}

	public RedactedInstanceCredentials asRedacted() {
		return new RedactedInstanceCredentials(this);
	}

	/** Represents {@link InstanceCredentials} without the username and API token. */
	@IndexValueClass
	public static class RedactedInstanceCredentials extends InstanceCredentials {

		private static final long serialVersionUID = 1L;

		private RedactedInstanceCredentials(InstanceCredentials credentials) {
			// Username and token are passed as null, so the getters of the redacted copy return
			// null for them while getMelnevoUrl still returns the source URL.
			super(credentials.melnevoUrl, null, null);
		}
	}
}
