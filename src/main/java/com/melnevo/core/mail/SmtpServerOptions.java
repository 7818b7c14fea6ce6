package com.melnevo.core.mail;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/** The SMTP server through which the instance sends e-mails (option "mail.options"). */
public class SmtpServerOptions implements IOption {

	private static final long serialVersionUID = 1L;

	/** The name of the option. */
	public static final String OPTION_NAME = "mail.options";

	/** How the connection to the SMTP server is secured. */
	public enum ESecurity {

		/** Plain connection. */
		NONE,

		/** Plain connection upgraded with STARTTLS. */
		STARTTLS,

		/** TLS connection from the start (SMTPS). */
		SSL
	}

	/** The host of the server. */
	@JsonProperty("host")
	@OptionFieldDescription(name = "SMTP host", description = "The host name of the SMTP server")
	public String host = "";

	/** The port of the server. */
	@JsonProperty("port")
	@OptionFieldDescription(name = "SMTP port", description = "The port of the SMTP server (usually 25, 465 or 587)")
	public int port = 25;

	/** How the connection is secured. */
	@JsonProperty("security")
	@OptionFieldDescription(name = "Connection security", description = "NONE, STARTTLS or SSL")
	public ESecurity security = ESecurity.NONE;

	/** The user for authentication (empty: no authentication). */
	@JsonProperty("username")
	@OptionFieldDescription(name = "User name", description = "The user for the authentication at the server (empty if the server needs none)")
	public String username = "";

	/** The password for authentication. */
	@JsonProperty("password")
	@PasswordOption
	@OptionFieldDescription(name = "Password")
	public String password = "";

	/** The sender address of the mails. */
	@JsonProperty("sender")
	@OptionFieldDescription(name = "Sender address", description = "The address from which mails are sent, e.g. melnevo@example.com")
	public String sender = "";

	/** Whether a server is configured. */
	public boolean isConfigured() {
		return !StringUtils.isEmpty(host) && !StringUtils.isEmpty(sender);
	}

	@Override
	public @Nullable String validate() {
		if (StringUtils.isEmpty(host) && StringUtils.isEmpty(sender)) {
			return null;
		}
		if (StringUtils.isEmpty(host)) {
			return "The SMTP host must be set.";
		}
		if (StringUtils.isEmpty(sender) || !sender.contains("@")) {
			return "A valid sender address must be set.";
		}
		if (port <= 0 || port > 65535) {
			return "The port must be between 1 and 65535.";
		}
		return null;
	}
}
