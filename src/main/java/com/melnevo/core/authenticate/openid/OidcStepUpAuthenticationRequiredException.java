package com.melnevo.core.authenticate.openid;

import java.io.Serial;

import org.jspecify.annotations.Nullable;

/**
 * The user must (again) log in with an OpenID Connect provider before the request can be served, e.g. because a
 * model call needs the user's ID token. Clients are redirected to the provider's login.
 */
public class OidcStepUpAuthenticationRequiredException extends RuntimeException {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The name of the OpenID Connect configuration to log in with. */
	private final @Nullable String openIdConfigId;

	/** Constructor. */
	public OidcStepUpAuthenticationRequiredException(String message, @Nullable String openIdConfigId) {
		super(message);
		this.openIdConfigId = openIdConfigId;
	}

	/** Constructor for failures while preparing the login. */
	public OidcStepUpAuthenticationRequiredException(String message, Throwable cause) {
		super(message, cause);
		openIdConfigId = null;
	}

	/** Returns the name of the OpenID Connect configuration to log in with. */
	public @Nullable String getOpenIdConfigId() {
		return openIdConfigId;
	}
}
