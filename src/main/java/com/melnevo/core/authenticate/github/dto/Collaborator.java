package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A collaborator of a repository. */
public class Collaborator {

	@JsonProperty("login")
	private String login = "";

	@JsonProperty("id")
	private long id;

	@JsonProperty("permissions")
	private Permission permissions = new Permission();

	/** Returns the login name. */
	public String getLogin() {
		return login;
	}

	/** Returns the id. */
	public long getId() {
		return id;
	}

	/** Returns the permissions on the repository. */
	public Permission getPermissions() {
		return permissions;
	}
}
