package com.melnevo.core.authenticate;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The kinds of single sign-on authenticators. Each is configured as a server multi option, one entry per identity
 * provider.
 */
@ExportToTypeScript
public enum ESsoAuthenticatorType {

	/** Login via a GitHub application (OAuth). */
	GITHUB("auth.github.application", "GitHub Application"),

	/** Login via a SAML identity provider. */
	SAML("auth.saml", "SAML Authentication"),

	/** Login via AppleConnect. */
	APPLE_CONNECT("auth.apple-connect", "AppleConnect/DAW Authentication"),

	/** Login via an OpenID Connect provider. */
	OPENID_CONNECT("auth.openid", "OpenID Connect Authentication");

	/** The id of the server option. */
	private final String optionId;

	/** The description of the server option. */
	private final String optionDescription;

	ESsoAuthenticatorType(String optionId, String optionDescription) {
		this.optionId = optionId;
		this.optionDescription = optionDescription;
	}

	/** Returns the id of the server option that configures the authenticators of this type. */
	public String getOptionId() {
		return optionId;
	}

	/** Returns the name under which the server option is registered (its id). */
	public String getOptionName() {
		return optionId;
	}

	/** Returns the description of the server option. */
	public String getOptionDescription() {
		return optionDescription;
	}
}
