package com.melnevo.core.ai;

import com.melnevo.core.authenticate.openid.OidcTokenManager;

import org.jspecify.annotations.Nullable;

/**
 * AI provider options that authenticate requests with the OpenID Connect tokens of the requesting user; the model
 * provider hands them the token manager before creating models.
 */
public interface IOidcAuthenticationAware {

	/** Sets the token manager to obtain the users' tokens from. */
	void setOidcTokenManager(@Nullable OidcTokenManager tokenManager);
}
