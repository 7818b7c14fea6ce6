package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The permissions of a collaborator on a repository. */
public class Permission {

	@JsonProperty("admin")
	private boolean admin;

	@JsonProperty("push")
	private boolean push;

	@JsonProperty("pull")
	private boolean pull;

	/** Whether the collaborator administrates the repository. */
	public boolean isAdmin() {
		return admin;
	}

	/** Whether the collaborator may push to the repository. */
	public boolean hasPush() {
		return push;
	}

	/** Whether the collaborator may read the repository. */
	public boolean hasPull() {
		return pull;
	}
}
