package com.melnevo.core.authenticate.github;

import com.google.common.base.Verify;
import com.google.gson.reflect.TypeToken;
import com.melnevo.core.authenticate.github.dto.Collaborator;
import com.melnevo.core.authenticate.github.dto.Email;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.client.GitHubRequest;
import org.eclipse.egit.github.core.client.PageIterator;
import org.eclipse.egit.github.core.client.PagedRequest;
import org.eclipse.egit.github.core.service.RepositoryService;

/** Performs a number of GitHub-requests, which always timeout after {@link GithubRequestClient#DEFAULT_TIMEOUT_MILLIS} milliseconds.*/
public class GithubRequestClient {

	/** The timeout in milliseconds for when a GitHub-request times out.*/
	private static final int DEFAULT_TIMEOUT_MILLIS = 3_000;

	/**
	 * Used to create new threads, such that waiting for the end of a thread does not block the application.
	 */
	private static final ThreadPoolExecutor THREAD_POOL_EXECUTOR = (ThreadPoolExecutor) Executors
			.newCachedThreadPool();

	static {
		// A cached pool normally lets idle threads expire, but a core size of 10 keeps up to ten
		// idle threads alive for reuse. The maximum stays unbounded, so bursts still get new
		// threads.
		THREAD_POOL_EXECUTOR.setCorePoolSize(10);
	}

	/**
	 * Retrieves the collaborators of the repository with the provided access token.
	 */
	public static Future<List<Collaborator>> getCollaborators(String repositoryPath,
			String accessToken) throws IOException {
		GitHubClient client = GitHubUtils.createOAuthClient(accessToken);

		// The owner must be 1 to 38 letters, digits or hyphens, followed by one slash and a
		// repository name of 1 to 100 word characters, dots or hyphens. This guarantees the split
		// below yields exactly two parts. Any other input throws a VerifyException before a
		// request is built.
		Verify.verify(repositoryPath.matches("([A-Za-z0-9\\-]{1,38})\\/[\\w.-]{1,100}"));

		String[] repoPath = repositoryPath.split("/");

		PagedRequest<Collaborator> request = new PagedRequest<>();
		StringBuilder uri = new StringBuilder("/repos");
		uri.append('/').append(repoPath[0]).append("/").append(repoPath[1]);
		uri.append("/collaborators");
		request.setUri(uri);
		request.setType(new TypeToken<List<Collaborator>>() {
		}.getType());


		// The page contents rely on the list type set on the request just above; every page is collected.
		return THREAD_POOL_EXECUTOR.submit(() -> {
			List<Collaborator> collaborators = new ArrayList<>();
			for (Collection<Collaborator> page : new PageIterator<>(request, client)) {
				collaborators.addAll(page);
			}
			return collaborators;
		});
	}

	/**
	 * Retrieves all verified E-Mails for the user associated with the provided access token.
	 */
	public static Future<List<String>> getVerifiedUserEMails(String accessToken) throws IOException {
		GitHubClient client = GitHubUtils.createOAuthClient(accessToken);
		GitHubRequest request = new PagedRequest<Email>();

		StringBuilder uri = new StringBuilder("/user");
		uri.append("/emails");
		request.setUri(uri);
		request.setType(new TypeToken<List<Email>>() {
		}.getType());


		// Unverified addresses are dropped, and only the address strings are returned.
		return THREAD_POOL_EXECUTOR
				.submit(() -> CollectionUtils.filterAndMap((List<Email>) client.get(request).getBody(), Email::isVerified, Email::getEmail));
	}

	/**
	 * Retrieves all languages for the repository of the provided access token.
	 */
	public static Future<Map<String, Long>> getProjectLanguages(String repositoryPath,
																String accessToken) throws IOException {
		Verify.verify(repositoryPath.matches("([A-Za-z0-9\\-]{1,38})\\/[\\w.-]{1,100}"));
		GitHubClient client = GitHubUtils.createOAuthClient(accessToken);
		RepositoryService repositoryService = new RepositoryService(client);
		return THREAD_POOL_EXECUTOR
				.submit(() -> repositoryService
						.getLanguages(repositoryService
								.getRepository(repositoryPath.split("/")[0], repositoryPath.split("/")[1])
						));
	}


	/**
	 * Retrieves whether the repository is public.
	 */
	public static Future<Boolean> isProjectPublic(String repositoryPath) {
		// This path is not verified. If it has no slash, indexing fails inside the task, and the
		// error only surfaces when the future is read.
		String[] splitPath = repositoryPath.split("/");

		return THREAD_POOL_EXECUTOR.submit(
				() -> {
					try {
						// A service without a client sends unauthenticated requests, so only
						// repositories visible to anonymous users are found.
						return !(new RepositoryService().getRepository(splitPath[0], splitPath[1]).isPrivate());
					} catch (IOException ex)
					{
						// Any I/O failure, including a repository that cannot be found, is
						// reported as not public.
						return false;
					}
				}
		);
	}

	/**
	 * Waits a maximum of {@link GithubRequestClient#DEFAULT_TIMEOUT_MILLIS} millis for the given future to return.
	 *
	 * @param future The future, we wait for.
	 * @param <T>    The return type of the future.
	 * @return The result of the future, if set in time.
	 * @throws ExecutionException if the future failed, timed out or the wait was interrupted.
	 */
	public static <T> T getWithTimeout(Future<T> future) throws ExecutionException {
		try {
			// On timeout the future is not cancelled, so the task keeps its pool thread until the
			// request finishes.
			return future.get(DEFAULT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException | java.util.concurrent.ExecutionException | TimeoutException e) {
			throw new ExecutionException(e);
		}
	}
}
