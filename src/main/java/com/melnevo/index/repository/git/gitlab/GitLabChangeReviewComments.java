package com.melnevo.index.repository.git.gitlab;

import java.util.List;

import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.repository.git.gitlab.data.GitLabChange;

/**
 * The review comments on the file of one change of a GitLab merge request.
 *
 * @param change   the change of the file
 * @param comments the comments on the file
 */
public record GitLabChangeReviewComments(GitLabChange change, List<IReviewComment> comments) {

	/** Whether the changed file is binary, so comments can only be attached to the whole file. */
	public boolean isBinaryFile() {
		return change.isDiffForBinaryFile();
	}
}
