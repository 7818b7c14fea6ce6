package com.melnevo.core.authenticate.crowd;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.ServerDescriptionBase;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/** The configuration of a Crowd server against which users log in and from which they are imported. */
public class CrowdServerDescription extends ServerDescriptionBase {

	private static final long serialVersionUID = 1L;

	/** The URL of the server. */
	@JsonProperty("url")
	@OptionFieldDescription(name = "URL", description = "The URL of the Crowd server, e.g. https://crowd.example.com/crowd")
	public String url = "";

	/** The name of the application Melnevo is registered as in Crowd. */
	@JsonProperty("applicationName")
	@OptionFieldDescription(name = "Application name")
	public String applicationName = "";

	/** The password of that application. */
	@JsonProperty("applicationPassword")
	@PasswordOption
	@OptionFieldDescription(name = "Application password")
	public String applicationPassword = "";

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.CROWD;
	}

	@Override
	public @Nullable String validate() {
		if (StringUtils.isEmpty(url) || StringUtils.isEmpty(applicationName)) {
			return "URL and application name must be set.";
		}
		return null;
	}
}
