/*
 * Builds the Bitbucket Server posters and cleaners for one repository, picking the implementation
 * from the findings channel fixed at construction. Each factory method hands on the shared client,
 * the repository path and the merge request id. Posters also get a best-effort AI review link.
 * Cleaners get the bot's user slug, resolved through the client when the cleaner is created. Every
 * switch lists both channels with no default, so a new channel value needs a case in each switch
 * before the code compiles.
 */
package com.melnevo.service.ai.ccp.bitbucket;

import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.ai.merge_request.AiReviewJobRun;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.service.ai.MelnevoMergeRequestUrlBuilder;
import com.melnevo.service.ai.ccp.IAiReviewCleaner;
import com.melnevo.service.ai.ccp.IAiReviewCommentAwarePoster;
import com.melnevo.service.ai.ccp.IAiReviewConnector;
import com.melnevo.service.ai.ccp.IAiReviewContextlessPoster;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * AI review connector for a Bitbucket Server repository. Creates the posters and cleaners for the
 * configured {@link EAiReviewFindingsChannel}.
 */
@NullMarked
public class BitbucketServerAiReviewConnector implements IAiReviewConnector {

	/**
	 * This constant is returned by platformId() for every connector of this class.
	 */
	public static final String PLATFORM_ID = "bitbucket-server";

	private final IndexLayer indexLayer;
	private final InternalProjectId projectId;
	private final String repositoryPath;
	private final BitbucketServerClient client;
	/**
	 * This is fixed per connector, and every factory method switches on it.
	 */
	private final EAiReviewFindingsChannel findingsChannel;

	public BitbucketServerAiReviewConnector(IndexLayer indexLayer, InternalProjectId projectId, String repositoryPath,
											BitbucketServerClient client, EAiReviewFindingsChannel findingsChannel) {
		this.indexLayer = indexLayer;
		this.projectId = projectId;
		this.repositoryPath = repositoryPath;
		this.client = client;
		this.findingsChannel = findingsChannel;
	}

	@Override
	public InternalProjectId projectId() {
		return projectId;
	}

	@Override
	public String platformId() {
		return PLATFORM_ID;
	}

	@Override
	public String repositoryPath() {
		return repositoryPath;
	}

	@VisibleForTesting
	public EAiReviewFindingsChannel findingsChannel() {
		return findingsChannel;
	}

	@Override
	public String botUsername() throws ServiceCallException {
		// Throws a ServiceCallException rather than returning null when the client can't report
		// the authenticated user's slug, so callers always get a non-null name.
		return client.getMelnevoUserSlug().orElseThrow(() -> new ServiceCallException(
				"Couldn't determine the Bitbucket user Melnevo acts as; the server didn't identify the authenticated user."));
	}

	public boolean isInlineComment(long pullRequestId, long commentId) throws ServiceCallException {
		// A comment counts as inline when it has a diff anchor. The comment is fetched fresh on
		// every call, and the repository path is parsed into an identifier each time.
		return client.getPullRequestComment(PlatformRepositoryIdentifier.fromRepositoryPath(repositoryPath),
				pullRequestId, commentId).getAnchor() != null;
	}

	@Override
	public IAiReviewContextlessPoster createContextlessPoster(long mergeRequestId) {
		// Both channels get the same arguments; only the concrete poster class differs.
		return switch (findingsChannel) {
			case PULL_REQUEST_COMMENTS -> new BitbucketServerAiReviewCommentChannelContextlessPoster(client,
					repositoryPath, mergeRequestId, buildAiReviewUrl(mergeRequestId));
			case CODE_INSIGHTS_REPORT -> new BitbucketServerAiReviewCodeInsightsContextlessPoster(client,
					repositoryPath, mergeRequestId, buildAiReviewUrl(mergeRequestId));
		};
	}

	@Override
	public IAiReviewCommentAwarePoster createCommentAwarePoster(AiReviewJobRun.CcpTriggerContext triggerContext,
																long mergeRequestId) {
		return switch (findingsChannel) {
			case PULL_REQUEST_COMMENTS -> new BitbucketServerAiReviewCommentChannelCommentAwarePoster(client,
					repositoryPath, mergeRequestId, triggerContext, buildAiReviewUrl(mergeRequestId));
			case CODE_INSIGHTS_REPORT -> new BitbucketServerAiReviewCodeInsightsCommentAwarePoster(client,
					repositoryPath, mergeRequestId, triggerContext, buildAiReviewUrl(mergeRequestId));
		};
	}

	/**
	 * Best-effort Melnevo URL of the merge request's AI review, or {@code null} if it can't be built
	 * (see {@link MelnevoMergeRequestUrlBuilder#tryBuildAiReviewUrl}).
	 */
	private @Nullable String buildAiReviewUrl(long mergeRequestId) {
		// A null result is passed on unchanged to the poster that receives it.
		return MelnevoMergeRequestUrlBuilder.tryBuildAiReviewUrl(indexLayer, projectId,
				new MergeRequestIdentifier(repositoryPath, mergeRequestId));
	}

	@Override
	public IAiReviewCleaner createCleaner(long mergeRequestId) throws ServiceCallException {
		return switch (findingsChannel) {
			// botUsername() is called here, so a server that doesn't identify the user makes
			// cleaner creation throw before any cleaner exists, for either channel.
			case PULL_REQUEST_COMMENTS -> new BitbucketServerAiReviewCommentCleaner(client, repositoryPath,
					mergeRequestId, botUsername());
			case CODE_INSIGHTS_REPORT -> new BitbucketServerAiReviewCodeInsightsReportCleaner(client, repositoryPath,
					mergeRequestId, botUsername());
		};
	}
}
