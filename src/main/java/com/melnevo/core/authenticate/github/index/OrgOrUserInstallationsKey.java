package com.melnevo.core.authenticate.github.index;

import org.solmerio.lib.commons.string.StringUtils;

/** The key of the GitHub App installations of an organization or user on a GitHub server. */
public record OrgOrUserInstallationsKey(String gitHubServerUrl, String organizationOrUser) {

	/** Normalizes the server URL (without trailing slash). */
	public OrgOrUserInstallationsKey {
		gitHubServerUrl = StringUtils.stripSuffix(gitHubServerUrl, "/");
	}

	@Override
	public String toString() {
		return gitHubServerUrl + "#" + organizationOrUser;
	}
}
