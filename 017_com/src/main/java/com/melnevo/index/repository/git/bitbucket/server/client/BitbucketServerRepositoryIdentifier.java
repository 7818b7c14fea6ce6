package com.melnevo.index.repository.git.bitbucket.server.client;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Simple parser for a repository name of the form &quot;[^/]+/[^/]+&quot; */
public record BitbucketServerRepositoryIdentifier(String projectKey, String repoSlug) {

	/** Parses the given string into both the project key and repository slug */
	public static BitbucketServerRepositoryIdentifier fromRepositoryName(String repositoryName) {
		// StringUtils.split drops empty tokens, so "a//b" and "/a/b/" both yield two parts; only
		// the part count is checked.
		String[] parts = StringUtils.split(repositoryName, "/");
		CCSMAssert.isTrue(parts.length == 2,
				() -> "Invalid repository name parameter '" + repositoryName + "': not in the form of '[^/]+/[^/]+'.");
		return new BitbucketServerRepositoryIdentifier(parts[0], parts[1]);
	}

	/** The repository identifier as repository name */
	public String asRepositoryName() {
		// The result is lower-cased, so "PROJ/Repo" becomes "proj/repo" and fromRepositoryName on
		// it does not restore the original case.
		return (projectKey + "/" + repoSlug).toLowerCase();
	}
}
