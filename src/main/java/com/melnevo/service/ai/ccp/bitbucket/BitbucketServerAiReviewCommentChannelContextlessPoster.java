package com.melnevo.service.ai.ccp.bitbucket;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.ai.merge_request.response.AiReviewResponse;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.service.ai.ccp.IAiReviewContextlessPoster;
import com.melnevo.service.ai.ccp.IAiReviewPoster;

import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Posts a Melnevo agentic review that was triggered without a trigger comment to a
 * Bitbucket Server pull request's native comment thread, as inline findings plus a summary
 * in a single {@link #postResult(AiReviewResponse, String)} call.
 */
@NullMarked
public class BitbucketServerAiReviewCommentChannelContextlessPoster implements IAiReviewContextlessPoster {

	private final BitbucketServerClient client;
	private final PlatformRepositoryIdentifier repositoryIdentifier;
	private final long pullRequestId;
	private final @Nullable String melnevoMergeRequestUrl;

	/**
	 * Creates a contextless Bitbucket Server poster for the given pull request.
	 */
	public BitbucketServerAiReviewCommentChannelContextlessPoster(BitbucketServerClient client, String repositoryPath,
			long pullRequestId, @Nullable String melnevoMergeRequestUrl) {
		this.client = client;
		this.repositoryIdentifier = PlatformRepositoryIdentifier.fromRepositoryPath(repositoryPath);
		this.pullRequestId = pullRequestId;
		this.melnevoMergeRequestUrl = melnevoMergeRequestUrl;
	}

	@Override
	public IAiReviewPoster.PostedArtifacts postResult(AiReviewResponse response, String reviewedRevision)
			throws ServiceCallException {
		// Inline findings are posted before the summary, which reports how many of them were
		// posted.
		List<String> postedCommentIds =
				BitbucketServerAiReviewCommentsHelper.postFindingsInline(client, repositoryIdentifier, pullRequestId,
						response, response.id(), melnevoMergeRequestUrl);
		// A null trigger id means the summary is posted as a top-level comment rather than a
		// reply, since this kind of review has no trigger comment to answer.
		long summaryNoteId = BitbucketServerAiReviewCommentsHelper.tryPostSummary(client, repositoryIdentifier,
				pullRequestId, response, postedCommentIds.size(), melnevoMergeRequestUrl, null);
		// Summary id and inline comment ids are returned so a later cleaner can find and retire
		// this review's comments.
		return new IAiReviewPoster.PostedArtifacts(summaryNoteId, postedCommentIds, null);
	}
}
