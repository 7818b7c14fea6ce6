package com.melnevo.index.repository.git.bitbucket.server.client;

import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Identifies a Bitbucket Server repository by project key (the owner) and repository slug; parses repository names of
 * the form &quot;[^/]+/[^/]+&quot;.
 */
public class BitbucketServerRepositoryIdentifier extends PlatformRepositoryIdentifier {

	private static final long serialVersionUID = 1L;

	public BitbucketServerRepositoryIdentifier(String projectKey, String repoSlug) {
		super(projectKey, repoSlug);
	}

	/** Creates the Bitbucket Server identifier of the given platform repository. */
	public BitbucketServerRepositoryIdentifier(PlatformRepositoryIdentifier repositoryIdentifier) {
		this(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo());
	}

	/** Parses the given string into both the project key and repository slug */
	public static BitbucketServerRepositoryIdentifier fromRepositoryName(String repositoryName) {
		// StringUtils.split drops empty tokens, so "a//b" and "/a/b/" both yield two parts; only
		// the part count is checked.
		String[] parts = StringUtils.split(repositoryName, "/");
		CCSMAssert.isTrue(parts.length == 2,
				() -> "Invalid repository name parameter '" + repositoryName + "': not in the form of '[^/]+/[^/]+'.");
		return new BitbucketServerRepositoryIdentifier(parts[0], parts[1]);
	}

	/** Creates an instance from the given repository path "project/repository". */
	public static BitbucketServerRepositoryIdentifier fromRepositoryPath(String repositoryPath) {
		return new BitbucketServerRepositoryIdentifier(PlatformRepositoryIdentifier.fromRepositoryPath(repositoryPath));
	}

	/** The project key of the repository. */
	public String projectKey() {
		return getOwner();
	}

	/** The slug of the repository. */
	public String repoSlug() {
		return getRepo();
	}

	/** The repository identifier as repository name */
	public String asRepositoryName() {
		// The result is lower-cased, so "PROJ/Repo" becomes "proj/repo" and fromRepositoryName on
		// it does not restore the original case.
		return (projectKey() + "/" + repoSlug()).toLowerCase();
	}
}
