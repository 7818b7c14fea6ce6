package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.authenticate.SingleSignOnAuthenticatorBase;

/** The authenticator of users who log in with a GitHub App ({@code GitHubOAuth:<app>}). */
public class GitHubAuthenticator extends SingleSignOnAuthenticatorBase {

	/** The identifier of this authenticator. */
	public static final String IDENTIFIER = "GitHubOAuth";

	/** Constructor. */
	public GitHubAuthenticator() {
		super(ESsoAuthenticatorType.GITHUB);
	}

	@Override
	public String getAuthenticatorIdentifier() {
		return IDENTIFIER;
	}
}
