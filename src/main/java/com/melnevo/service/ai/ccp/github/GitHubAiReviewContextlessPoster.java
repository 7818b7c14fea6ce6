/*
 * Reports an AI review's outcome through a check run on the reviewed commit. The check run helper
 * is built once in the constructor, and each postResult call goes through it.
 */
package com.melnevo.service.ai.ccp.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.ai.merge_request.response.AiReviewResponse;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;
import com.melnevo.service.ai.ccp.IAiReviewContextlessPoster;
import com.melnevo.service.ai.ccp.IAiReviewPoster;

import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Reports the result of an AI review through a check run on the reviewed commit, using a
 * {@link GitHubAiReviewCheckRunHelper}.
 */
@NullMarked
public class GitHubAiReviewContextlessPoster implements IAiReviewContextlessPoster {

	private final GitHubAiReviewCheckRunHelper checkRunHelper;

	/**
	 * The review link may be null, and it is passed to the helper unchanged.
	 */
	public GitHubAiReviewContextlessPoster(GitHubPullRequestClient client,
										   PlatformRepositoryIdentifier repositoryIdentifier,
										   String contextIdentifier,
										   @Nullable String melnevoAiReviewUrl) {
		this.checkRunHelper =
				new GitHubAiReviewCheckRunHelper(client, repositoryIdentifier, contextIdentifier, melnevoAiReviewUrl);
	}

	@Override
	public IAiReviewPoster.PostedArtifacts postResult(AiReviewResponse response,
													  String reviewedRevision) throws ServiceCallException {
		// The review response is turned into a check run result by the helper's static result
		// method, and the check run id that createOrUpdate returns becomes the posted artifact.
		long checkRunId = checkRunHelper.createOrUpdate(reviewedRevision, GitHubAiReviewCheckRunHelper.result(response));
		// Only a check run is written here, so the list of further artifacts is empty, and the
		// revision passed in is returned as given.
		return new IAiReviewPoster.PostedArtifacts(checkRunId, List.of(), reviewedRevision);
	}
}
