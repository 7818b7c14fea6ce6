/*
 * Holds a Bitbucket Cloud user read by Jackson, with read-only accessors; only the nickname
 * accessor replaces a missing value.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

public class BitbucketCloudUser {

	@JsonProperty
	private BitbucketCloudAccountLinks links;

	@JsonProperty("display_name")
	private String displayName;

	@Nullable
	@JsonProperty
	private String username;

	@Nullable
	@JsonProperty
	private String nickname;

	@JsonProperty
	private String uuid;

	public BitbucketCloudAccountLinks getLinks() {
		return links;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Returns null when the JSON has no username.
	 */
	@Nullable
	public String getUsername() {
		return this.username;
	}

	public String getNickname() {
		// A missing nickname comes back as an empty string, never null.
		return Optional.ofNullable(nickname).orElse("");
	}

	public String getUuid() {
		return uuid;
	}
}
