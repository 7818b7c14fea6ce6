package com.melnevo.core.authenticate.github;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.ServerDescriptionBase;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;

/** A GitHub organization whose members are imported as users. */
public class GitHubOrganizationDescription extends ServerDescriptionBase {

	private static final long serialVersionUID = 1L;

	/** The URL of the GitHub server. */
	@JsonProperty("serverUrl")
	@OptionFieldDescription(name = "Server URL")
	public String serverUrl = "https://github.com";

	/** The name of the organization. */
	@JsonProperty("organization")
	@OptionFieldDescription(name = "Organization")
	public String organization = "";

	/** A token with which the members of the organization can be read. */
	@JsonProperty("accessToken")
	@PasswordOption
	@OptionFieldDescription(name = "Access token")
	public String accessToken = "";

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.GITHUB;
	}
}
