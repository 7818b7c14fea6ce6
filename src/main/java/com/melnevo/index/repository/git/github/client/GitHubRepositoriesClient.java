/*
 * Retrofit-based client that fetches one repository's data from GitHub's REST API. The constructor
 * takes the API server from the application description and passes it, with the access token and
 * the endpoint interface, to GitHubClientBase. getRepository splits the identifier into owner and
 * repository name and calls the single GET endpoint.
 */
package com.melnevo.index.repository.git.github.client;

import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.client.GitHubClientBase;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.core.authenticate.github.dto.GitHubRepository;

import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;

/** Client for the repository parts of GitHub's API. */
public class GitHubRepositoriesClient extends GitHubClientBase<GitHubRepositoriesClient.IGitHubRepositoriesApi> {

	/**
	 * The interaction logger may be null.
	 */
	public GitHubRepositoriesClient(GitHubApplicationDescription applicationDescription, String accessToken,
			@Nullable Logger interactionLogger) {
		// The API server comes from the GitHub application description, not from the caller, so
		// every instance targets the server of that application.
		super(applicationDescription.getApiServer(), accessToken, interactionLogger, IGitHubRepositoriesApi.class);
	}

	/** Returns the repository. */
	public GitHubRepository getRepository(PlatformRepositoryIdentifier repositoryIdentifier)
			throws ServiceCallException {
		// For owner "octo" and repo "demo" this requests repos/octo/demo relative to the API
		// server; failures arrive as ServiceCallException.
		return gitHubApi.getRepository(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo());
	}

	/** The repository endpoints of GitHub's REST API. */
	public interface IGitHubRepositoriesApi extends IRetrofitApi {

		/** Retrieves a repository. */
		@GET("repos/{owner}/{repo}")
		@Headers("Accept: application/vnd.github+json")
		GitHubRepository getRepository(@Path("owner") String owner, @Path("repo") String repo)
				throws ServiceCallException;
	}
}
