package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/** An e-mail address of a GitHub user. */
public class Email {

	@JsonProperty("email")
	private String email = "";

	@JsonProperty("verified")
	private boolean verified;

	@JsonProperty("primary")
	private boolean primary;

	/** Returns the address. */
	public String getEmail() {
		return email;
	}

	/** Whether GitHub verified the address. */
	public boolean isVerified() {
		return verified;
	}

	/** Whether it is the primary address. */
	public boolean isPrimary() {
		return primary;
	}
}
