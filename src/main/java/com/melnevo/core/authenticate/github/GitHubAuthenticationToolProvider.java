package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

/**
 * Provides the strategies for GitHub organizations. Their users are created when they log in with GitHub (see
 * {@link GitHubAuthenticator}); importing or synchronizing users and groups is not supported.
 */
public class GitHubAuthenticationToolProvider implements IAuthenticationToolProvider {

	@Override
	public String getToolName() {
		return "GitHub";
	}
}
