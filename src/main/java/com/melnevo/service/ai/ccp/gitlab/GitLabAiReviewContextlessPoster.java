/*
 * Posts an AI review result to a GitLab merge request when no trigger context exists: inline
 * findings first, then one summary discussion. This order is needed because the summary reports
 * how many inline comments GitLab accepted, and that count is known only after they are posted.
 */
package com.melnevo.service.ai.ccp.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.ai.merge_request.response.AiReviewResponse;
import com.melnevo.index.repository.git.gitlab.GitLabClient;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;
import com.melnevo.service.ai.ccp.IAiReviewContextlessPoster;
import com.melnevo.service.ai.ccp.IAiReviewPoster;

import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * GitLab poster without a trigger context. Posts each finding as an inline discussion then the summary note.
 */
@NullMarked
public class GitLabAiReviewContextlessPoster implements IAiReviewContextlessPoster {

	private final GitLabClient client;
	private final String repositoryPath;
	private final long mergeRequestIid;
	private final @Nullable String melnevoMergeRequestUrl;

	public GitLabAiReviewContextlessPoster(GitLabClient client, String repositoryPath, long mergeRequestIid,
			@Nullable String melnevoMergeRequestUrl) {
		this.client = client;
		this.repositoryPath = repositoryPath;
		this.mergeRequestIid = mergeRequestIid;
		this.melnevoMergeRequestUrl = melnevoMergeRequestUrl;
	}

	@Override
	public IAiReviewPoster.PostedArtifacts postResult(AiReviewResponse response, String reviewedRevision)
			throws ServiceCallException {
		// Throws before anything is posted if the merge request has no diff refs or cannot be
		// loaded, so no summary is posted either. Findings that cannot be anchored are skipped, so
		// this list may be shorter than the findings.
		List<String> postedDiscussionIds = GitLabAiReviewCommentsHelper.postFindingsInline(client, repositoryPath,
				mergeRequestIid, response, melnevoMergeRequestUrl);
		String summaryBody = GitLabAiReviewCommentsHelper.buildSummaryBody(response, postedDiscussionIds.size(),
				melnevoMergeRequestUrl);
		// The summary is created as a discussion built from the body alone. The id of its first
		// note is returned as the summary id.
		long summaryNoteId = client
				.createMergeRequestDiscussion(repositoryPath, mergeRequestIid, new GitLabNote(summaryBody))
				.getFirstNoteId();
		return new IAiReviewPoster.PostedArtifacts(summaryNoteId, postedDiscussionIds, null);
	}
}
