package com.melnevo.core.authenticate.openid;

import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.authenticate.SingleSignOnAuthenticatorBase;

/** The authenticator of users who log in with an OpenID Connect provider ({@code OpenIdConnect:<provider>}). */
public class OpenIdAuthenticator extends SingleSignOnAuthenticatorBase {

	/** The identifier of this authenticator. */
	public static final String IDENTIFIER = "OpenIdConnect";

	/** Constructor. */
	public OpenIdAuthenticator() {
		super(ESsoAuthenticatorType.OPENID_CONNECT);
	}

	@Override
	public String getAuthenticatorIdentifier() {
		return IDENTIFIER;
	}
}
