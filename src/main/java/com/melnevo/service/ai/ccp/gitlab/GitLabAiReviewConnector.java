/*
 * Supplies the GitLab-specific parts of an AI review for one repository: every poster and cleaner
 * it creates shares this project, repository path and client. Each factory method builds a fresh
 * object for a merge request id. Both posters get the same AI Review URL, which may be null.
 * Creating a cleaner first asks GitLab for the bot's user name, so it makes a network call and can
 * fail.
 */
package com.melnevo.service.ai.ccp.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.ai.merge_request.AiReviewJobRun;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.repository.git.gitlab.GitLabClient;
import com.melnevo.service.ai.MelnevoMergeRequestUrlBuilder;
import com.melnevo.service.ai.ccp.IAiReviewCleaner;
import com.melnevo.service.ai.ccp.IAiReviewCommentAwarePoster;
import com.melnevo.service.ai.ccp.IAiReviewConnector;
import com.melnevo.service.ai.ccp.IAiReviewContextlessPoster;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * GitLab-side {@link IAiReviewConnector}. Produces the GitLab-specific cleaner and
 * posters for a given merge-request scope.
 */
@NullMarked
public class GitLabAiReviewConnector implements IAiReviewConnector {

	/**
	 * Returned by platformId(), and the same for every instance.
	 */
	public static final String PLATFORM_ID = "gitlab";

	private final IndexLayer indexLayer;
	private final InternalProjectId projectId;
	private final String repositoryPath;
	private final GitLabClient client;

	public GitLabAiReviewConnector(IndexLayer indexLayer, InternalProjectId projectId, String repositoryPath,
			GitLabClient client) {
		this.indexLayer = indexLayer;
		this.projectId = projectId;
		this.repositoryPath = repositoryPath;
		this.client = client;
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

	@Override
	public String botUsername() throws ServiceCallException {
		// Fetched from GitLab on every call and not cached here, so each call is a service request
		// that may throw.
		return client.getCurrentUserName();
	}

	@Override
	public IAiReviewContextlessPoster createContextlessPoster(long mergeRequestId) {
		// The URL is rebuilt on each call, so a lookup runs every time a poster is created.
		return new GitLabAiReviewContextlessPoster(client, repositoryPath, mergeRequestId,
				buildAiReviewUrl(mergeRequestId));
	}

	@Override
	public IAiReviewCommentAwarePoster createCommentAwarePoster(AiReviewJobRun.CcpTriggerContext triggerContext,
			long mergeRequestId) {
		return new GitLabAiReviewCommentAwarePoster(client, repositoryPath, mergeRequestId, triggerContext,
				buildAiReviewUrl(mergeRequestId));
	}

	/** Builds the Melnevo AI Review URL for the given MR, or {@code null} if it cannot be built. */
	private @Nullable String buildAiReviewUrl(long mergeRequestId) {
		// Pairs the repository path with the merge request id; a null result is handed to the
		// posters unchanged.
		return MelnevoMergeRequestUrlBuilder.tryBuildAiReviewUrl(indexLayer, projectId,
				new MergeRequestIdentifier(repositoryPath, mergeRequestId));
	}

	@Override
	public IAiReviewCleaner createCleaner(long mergeRequestId) throws ServiceCallException {
		// botUsername() runs before the cleaner is built, so a failed user lookup surfaces here as
		// ServiceCallException and no cleaner is returned.
		return new GitLabAiReviewCleaner(client, repositoryPath, mergeRequestId, botUsername());
	}
}
