package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A GitHub account (user or organization) as returned by the GitHub API. */
public class Account {

	/** The login name. */
	@JsonProperty("login")
	public String login = "";

	/** The id. */
	@JsonProperty("id")
	public long id;

	/** The type (User or Organization). */
	@JsonProperty("type")
	public String type = "";

	/** Returns the login name. */
	public String getLogin() {
		return login;
	}

	/** Returns the id. */
	public long getId() {
		return id;
	}

	/** Returns the type (User or Organization). */
	public String getType() {
		return type;
	}
}
