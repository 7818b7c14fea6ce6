/*
 * Carries the login page data serialized to JSON: an admin contact, the external login options, an
 * optional custom CSS URL and an optional page decoration. The overridden accessors return the
 * components unchanged and only add annotations, and ExternalLogin describes the target of one
 * login button.
 */
package com.melnevo.ui.base;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.ui.login.ILoginPageDecorator.LoginPageDecoration;

import java.util.List;

import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Provides context for the login page.
 */
public record LoginContext(@JsonProperty String adminContact, @JsonProperty List<ExternalLogin> externalLogins,
						   @JsonProperty @Nullable String customCss,
						   @JsonProperty @Nullable LoginPageDecoration loginPageDecoration) {

	@JsonCreator
	public LoginContext {
	}


	@VisibleForTesting
	public List<ExternalLogin> externalLogins() {
		return externalLogins;
	}

	@JsonProperty
	@Override
	public String adminContact() {
		return adminContact;
	}

	@JsonProperty
	@Override
	public @Nullable String customCss() {
		return customCss;
	}

	/**
	 * Contains relevant information for an external login possibility.
	 */
	public static class ExternalLogin {
		/** The display name of the login for the login button on the login page. */
		@JsonProperty
		private final String name;

		/**
		 * Address the login button leads to, exposed to tests through getUrl.
		 */
		@JsonProperty
		private final String url;

		@JsonProperty
		private final ESsoAuthenticatorType externalLoginType;

		/**
		 * Jackson builds instances through this constructor from the three serialized properties,
		 * which are stored as passed.
		 */
		@JsonCreator
		public ExternalLogin(@JsonProperty String name, @JsonProperty String url,
							 @JsonProperty ESsoAuthenticatorType externalLoginType) {
			this.name = name;
			this.url = url;
			this.externalLoginType = externalLoginType;
		}

		@VisibleForTesting
		public String getUrl() {
			return url;
		}
	}
}
