package com.melnevo.core.authenticate.github;

import com.google.gson.reflect.TypeToken;
import com.melnevo.core.authenticate.github.dto.Collaborator;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.client.GitHubRequest;
import org.eclipse.egit.github.core.client.PageIterator;
import org.eclipse.egit.github.core.client.PagedRequest;
import org.eclipse.egit.github.core.service.RepositoryService;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Performs requests to a GitHub server (public GitHub or Enterprise) with a user's token in the background; results
 * should be awaited with {@link #getWithTimeout(Future)}.
 */
public class GitHubRequestClient {

	/** The time to wait for results. */
	private static final int DEFAULT_TIMEOUT_MILLIS = 3_000;

	/** Full repository names (owner/name). */
	private static final String REPOSITORY_PATH_PATTERN = "([A-Za-z0-9\\-]{1,38})/[\\w.-]{1,100}";

	/** Runs the requests, so that waiting for them does not block the caller beyond the timeout. */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "GitHub request");
		thread.setDaemon(true);
		return thread;
	});

	private final GitHubClient client;

	/** Creates a client for the server of the URL (empty for public GitHub), authenticated with the token. */
	public GitHubRequestClient(String token, String serverUrl) {
		client = createClient(serverUrl);
		if (!StringUtils.isEmpty(token)) {
			client.setOAuth2Token(token);
		}
	}

	/** Creates the client for the server. */
	private static GitHubClient createClient(String serverUrl) {
		if (StringUtils.isEmpty(serverUrl)) {
			return new GitHubClient();
		}
		URI uri = URI.create(StringUtils.ensureEndsWith(serverUrl.strip(), "/"));
		String host = uri.getHost();
		if (host == null || "github.com".equalsIgnoreCase(host)) {
			return new GitHubClient();
		}
		return new GitHubClient(host, uri.getPort(), uri.getScheme());
	}

	/** Returns the collaborators of the repository (owner/name). */
	public Future<List<Collaborator>> getCollaborators(String repositoryPath) throws IOException {
		if (!repositoryPath.matches(REPOSITORY_PATH_PATTERN)) {
			throw new IOException("Invalid repository path: " + repositoryPath);
		}
		PagedRequest<Collaborator> request = new PagedRequest<>();
		request.setUri("/repos/" + repositoryPath + "/collaborators");
		request.setType(new TypeToken<List<Collaborator>>() {
		}.getType());
		return EXECUTOR.submit(() -> {
			// Every page is collected, so repositories with many collaborators are listed in full.
			List<Collaborator> collaborators = new ArrayList<>();
			for (Collection<Collaborator> page : new PageIterator<>(request, client)) {
				collaborators.addAll(page);
			}
			return collaborators;
		});
	}

	/** Returns whether the repository (owner/name) is public; false if it cannot be read. */
	public Future<Boolean> isProjectPublic(String repositoryPath) {
		String[] parts = repositoryPath.split("/");
		return EXECUTOR.submit(() -> {
			if (parts.length != 2) {
				return false;
			}
			try {
				return !new RepositoryService(client).getRepository(parts[0], parts[1]).isPrivate();
			} catch (IOException e) {
				return false;
			}
		});
	}

	/** Returns the languages of the repository (owner/name) with the number of bytes of code in each. */
	public Future<Map<String, Long>> getProjectLanguages(String repositoryPath) throws IOException {
		if (!repositoryPath.matches(REPOSITORY_PATH_PATTERN)) {
			throw new IOException("Invalid repository path: " + repositoryPath);
		}
		GitHubRequest request = new GitHubRequest();
		request.setUri("/repos/" + repositoryPath + "/languages");
		request.setType(new TypeToken<Map<String, Long>>() {
		}.getType());
		return EXECUTOR.submit(() -> {
			@SuppressWarnings("unchecked")
			Map<String, Long> languages = (Map<String, Long>) client.get(request).getBody();
			if (languages == null) {
				return Map.of();
			}
			return languages;
		});
	}

	/**
	 * Waits for the result for at most {@link #DEFAULT_TIMEOUT_MILLIS} milliseconds.
	 *
	 * @throws ExecutionException
	 *             if the request failed, timed out or the wait was interrupted.
	 */
	public static <T> T getWithTimeout(Future<T> future) throws ExecutionException {
		try {
			return future.get(DEFAULT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ExecutionException(e);
		} catch (TimeoutException e) {
			future.cancel(true);
			throw new ExecutionException(e);
		}
	}
}
