/*
 * Synchronizer variant that authenticates with the configured username and password. init splits
 * the connector URL into owner and repository name and derives the server base URL from the part
 * before them. It then builds the issue client against that server's API and registers the
 * standard field mappings. getRepositoryIdentifier returns the owner and name pair parsed in init,
 * so init must run first.
 */
package com.melnevo.index.issues.github;

import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.index.issues.github.client.GitHubIssueClient;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Synchronizes work items from GitHub with Melnevo. Uses username/password (personal access token) based authentication.
 */
public class CredentialsBasedGitHubIssueChangeSynchronizer extends GitHubIssueChangeSynchronizerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private String repositoryUser;

	private String repositoryName;

	@Override
	protected void init() {
		String url = getUrl();

		// A URL that GitHubUtils cannot split makes init fail with IllegalArgumentException.
		Pair<String, String> repositoryData = GitHubUtils.getUserAndRepositoryNameFromUrl(url)
				.orElseThrow(() -> new IllegalArgumentException("Illegal repository URL: " + url));
		this.repositoryUser = repositoryData.getFirst();
		this.repositoryName = repositoryData.getSecond();
		String githubUrl = url.substring(0, url.lastIndexOf("/" + repositoryUser + "/" + repositoryName) + 1);
		this.gitHubClient = new GitHubIssueClient(GitHubUtils.getApiBaseUrl(githubUrl), getUsername(), getPassword(), LOGGER);
		determineStandardFieldTypeMappings();
	}

	@Override
	protected PlatformRepositoryIdentifier getRepositoryIdentifier() {
		return new PlatformRepositoryIdentifier(repositoryUser, repositoryName);
	}
}
