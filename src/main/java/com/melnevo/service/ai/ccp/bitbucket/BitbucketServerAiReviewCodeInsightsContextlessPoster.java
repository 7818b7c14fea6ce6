/*
 * Publishes an agentic review result to a Bitbucket Server pull request by handing the response to
 * the Code Insights helper, together with the client, repository identifier, pull request id and
 * optional link fixed at construction.
 */
package com.melnevo.service.ai.ccp.bitbucket;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.ai.merge_request.response.AiReviewResponse;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.service.ai.ccp.IAiReviewContextlessPoster;
import com.melnevo.service.ai.ccp.IAiReviewPoster;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Publishes an agentic review through the Code Insights helper without a trigger comment. Unlike
 * {@linkplain BitbucketServerAiReviewCodeInsightsCommentAwarePoster the comment-aware poster}, it
 * adds no reactions; it only publishes the result.
 */
@NullMarked
public class BitbucketServerAiReviewCodeInsightsContextlessPoster implements IAiReviewContextlessPoster {

	private final BitbucketServerClient client;
	private final PlatformRepositoryIdentifier repositoryIdentifier;
	private final long pullRequestId;
	/**
	 * May be null; it is passed on to the helper unchanged.
	 */
	private final @Nullable String melnevoMergeRequestUrl;

	public BitbucketServerAiReviewCodeInsightsContextlessPoster(
			BitbucketServerClient client, String repositoryPath, long pullRequestId,
			@Nullable String melnevoMergeRequestUrl
	) {
		this.client = client;
		// The repository path is parsed into an identifier once here, so each publish call reuses
		// the same identifier.
		this.repositoryIdentifier = PlatformRepositoryIdentifier.fromRepositoryPath(repositoryPath);
		this.pullRequestId = pullRequestId;
		this.melnevoMergeRequestUrl = melnevoMergeRequestUrl;
	}

	@Override
	public IAiReviewPoster.PostedArtifacts postResult(AiReviewResponse response, String reviewedRevision)
			throws ServiceCallException {
		// The helper's artifacts are returned as they are, and any ServiceCallException it throws
		// reaches the caller, because no reaction or status step wraps this call.
		return BitbucketServerAiReviewCodeInsightsHelper.publishReview(client, repositoryIdentifier, pullRequestId,
				response, melnevoMergeRequestUrl
		);
	}
}
