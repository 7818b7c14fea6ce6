package com.melnevo.index.issues.github.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.github.dto.GitHubUser;
import com.melnevo.core.rest.client.RestClientUtils;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.issues.github.client.model.GitHubIssue;
import com.melnevo.index.issues.gitlab.client.PaginatedServiceCallStreamSource;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;

import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Client for GitHub's issue REST API. Authenticates with basic authentication if a username is given, else with
 * the password as bearer (personal or installation access) token.
 */
public class GitHubIssueClient {

	/** The largest page size GitHub allows. */
	private static final int PAGE_SIZE = 100;

	private final IGitHubIssueApi gitHub;

	/** Constructor. */
	public GitHubIssueClient(String baseUrl, @Nullable String username, String password, Logger interactionLogger) {
		Retrofit.Builder builder = Retrofit.builder(StringUtils.ensureEndsWith(baseUrl, "/"));
		if (StringUtils.isEmpty(username)) {
			builder = builder.withBearerAuthentication(password);
		} else {
			builder = builder.withBasicAuthentication(username, password, StandardCharsets.UTF_8);
		}
		gitHub = builder.withInteractionLogger(interactionLogger).create(IGitHubIssueApi.class);
	}

	/**
	 * Returns all issues of the repository updated at or after the given ISO-8601 timestamp, as a lazy stream that
	 * follows the pagination links.
	 */
	public IStreamWithException<GitHubIssue, ServiceCallException> getIssues(PlatformRepositoryIdentifier repository,
			String updatedAfter) {
		return IStreamWithException.of(new PaginatedServiceCallStreamSource<>(
				gitHub.getIssues(repository.getOwner(), repository.getRepo(), updatedAfter, PAGE_SIZE),
				gitHub::getNextIssues));
	}

	/** Requests the first issue of the repository to test the access; throws if that fails. */
	public void testGetIssues(PlatformRepositoryIdentifier repository) throws ServiceCallException {
		RestClientUtils.execute(gitHub.getIssues(repository.getOwner(), repository.getRepo(), "1970-01-01T00:00:00Z", 1));
	}

	/** Returns the user the client is authenticated as. */
	public GitHubUser getUser() throws ServiceCallException {
		return gitHub.getUser();
	}
}
