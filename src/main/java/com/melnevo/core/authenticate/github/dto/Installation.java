/*
 * Jackson maps a JSON installation object onto these fields, exposing the id, the app id and the
 * login of the nested account.
 */
package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Installation {

	@JsonProperty("id")
	private long id;

	@JsonProperty("account")
	private Account account;

	@JsonProperty("target_type")
	private String targetType;

	@JsonProperty("app_id")
	private long appId;

	public long getId() {
		return id;
	}

	/**
	 * Throws NullPointerException when the JSON had no account.
	 */
	public String getAccountName() {
		return account.login;
	}

	public long getAppId() {
		return appId;
	}

}
