/*
 * Finds the commit SHA that one pull request's head points at. resolve first opens the project's
 * webhook payload index and gives it, in READ_ONLY mode and with the client, to a fetch strategy
 * built by the factory. A StorageException on that path falls back to a direct client call. A pull
 * request the strategy doesn't find raises ServiceCallException, which is not caught, so that case
 * gets no fallback.
 */
package com.melnevo.service.ai.ccp.github;

import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;
import com.melnevo.index.repository.git.github.index.GitHubWebhookPayloadIndex;
import com.melnevo.index.repository.git.github.merge_request_fetch_strategy.EPayloadIndexAccessMode;
import com.melnevo.index.repository.git.github.merge_request_fetch_strategy.GitHubDataFetchConfiguration;
import com.melnevo.index.repository.git.github.merge_request_fetch_strategy.GitHubMergeRequestDataFetchStrategyFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

/**
 * Resolves the SHA of the commit a pull request's HEAD currently points at.
 *
 * <p>The pull request is read with the stored webhook payloads in read-only mode. If these can't be read, GitHub's API
 * is asked directly.
 */
@NullMarked
class GitHubAiReviewHeadResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	private final GitHubPullRequestClient client;
	private final IndexLayer indexLayer;
	private final InternalProjectId projectId;
	private final PlatformRepositoryIdentifier repositoryIdentifier;
	private final MergeRequestIdentifier mergeRequestIdentifier;

	/**
	 * All five values are fixed for one pull request, so resolve can be called repeatedly, and it
	 * reopens the index on each call.
	 */
	GitHubAiReviewHeadResolver(GitHubPullRequestClient client, IndexLayer indexLayer, InternalProjectId projectId,
							   PlatformRepositoryIdentifier repositoryIdentifier,
							   MergeRequestIdentifier mergeRequestIdentifier) {
		this.client = client;
		this.indexLayer = indexLayer;
		this.projectId = projectId;
		this.repositoryIdentifier = repositoryIdentifier;
		this.mergeRequestIdentifier = mergeRequestIdentifier;
	}

	/**
	 * Returns the SHA of the commit the pull request's HEAD currently points at.
	 */
	String resolve() throws ServiceCallException {
		// The pull request number must fit in an int; an id such as 3_000_000_000 makes toIntExact
		// throw ArithmeticException before any lookup.
		int pullRequestNumber = Math.toIntExact(mergeRequestIdentifier.id());
		try {
			// Opening the storage system or the index can throw StorageException, and that
			// switches the method to the direct API path.
			GitHubWebhookPayloadIndex payloadIndex = indexLayer.openProjectStorageSystem(projectId)
					.openProjectIndex(GitHubWebhookPayloadIndex.class, null);
			GitHubPullRequest pullRequest = GitHubMergeRequestDataFetchStrategyFactory
					.create(new GitHubDataFetchConfiguration(client, payloadIndex, EPayloadIndexAccessMode.READ_ONLY))
					.getPlatformMergeRequest(repositoryIdentifier, pullRequestNumber);
			// A null from the strategy means no pull request was found; it is reported rather than
			// retried through the API.
			if (pullRequest == null) {
				throw new ServiceCallException("GitHub doesn't know pull request " + mergeRequestIdentifier + ".");
			}
			return pullRequest.head().sha();
		} catch (StorageException e) {
			// The exception is passed after the two placeholder arguments, so Log4j logs its stack
			// trace as well as the message.
			LOGGER.warn("Couldn't read the stored webhook payloads for {}: {}. Asking GitHub's API directly.",
					mergeRequestIdentifier, e.getMessage(), e);
			// The fallback uses the client's pull request directly, with no null check of the
			// result.
			return client.getPullRequest(repositoryIdentifier, pullRequestNumber).head().sha();
		}
	}

}
