package com.melnevo.core.authenticate.openid;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The formats of JWT access tokens of OpenID Connect providers. */
@ExportToTypeScript
public enum EAccessTokenFormat {

	/** Tokens as of RFC 9068: type "at+jwt", with a client_id claim. */
	STANDARD,

	/** Apple's variant: type "jwt", with the claim token_type=A and an azp claim. */
	APPLE
}
