package com.melnevo.core.authenticate.saml;

import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.authenticate.SingleSignOnAuthenticatorBase;

/** The authenticator of users who log in with a SAML identity provider ({@code SAML only}). */
public class SamlAuthenticator extends SingleSignOnAuthenticatorBase {

	/** The identifier of this authenticator, with which users are created on their first SAML login. */
	public static final String IDENTIFIER = "SAML only";

	/** Constructor. */
	public SamlAuthenticator() {
		super(ESsoAuthenticatorType.SAML);
	}

	@Override
	public String getAuthenticatorIdentifier() {
		return IDENTIFIER;
	}
}
