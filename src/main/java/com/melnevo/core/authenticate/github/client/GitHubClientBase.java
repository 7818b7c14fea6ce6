package com.melnevo.core.authenticate.github.client;

import com.melnevo.core.rest.client.Retrofit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;

/**
 * Base class of clients of parts of GitHub's REST API, authenticated with a token (installation, user or personal
 * access token).
 *
 * @param <T>
 *            the Retrofit interface of the API part.
 */
public abstract class GitHubClientBase<T> {

	/** The API. */
	protected final T gitHubApi;

	/** The logger for problems with the API calls: the interaction logger if one is given. */
	protected final Logger logger;

	/** Constructor. */
	protected GitHubClientBase(String apiServer, String accessToken, @Nullable Logger interactionLogger,
			Class<T> apiClass) {
		logger = interactionLogger != null ? interactionLogger : LogManager.getLogger(getClass());
		gitHubApi = Retrofit.builder(apiServer).withBearerAuthentication(accessToken)
				.withInteractionLogger(interactionLogger).withInterceptors(chain -> chain.proceed(chain.request()
						.newBuilder().header("X-GitHub-Api-Version", "2022-11-28").build()))
				.create(apiClass);
	}
}
