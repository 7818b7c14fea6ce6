package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/** A GitHub user as returned by the user API. */
public class GitHubUser {

	@JsonProperty("id")
	private long id;

	@JsonProperty("login")
	private String login = "";

	@JsonProperty("name")
	private @Nullable String name;

	@JsonProperty("email")
	private @Nullable String email;

	/** Returns the id. */
	public long getId() {
		return id;
	}

	/** Returns the login name. */
	public String getLogin() {
		return login;
	}

	/** Returns the display name, if set. */
	public @Nullable String getName() {
		return name;
	}

	/** Returns the public e-mail address, if set. */
	public @Nullable String getEmail() {
		return email;
	}
}
