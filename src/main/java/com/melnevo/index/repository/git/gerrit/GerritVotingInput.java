package com.melnevo.index.repository.git.gerrit;

import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;

import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.MergeRequest;

/**
 * What Melnevo uploads to a Gerrit patch set, computed by {@link GerritAnalysisResultUploader#calculateVotingInput()}.
 */
public class GerritVotingInput {

	/** The change as merge request. */
	public final MergeRequest mergeRequest;

	/** The voted patch set. */
	public final GerritPatchSetInfo patchSet;

	/** The findings added in the patch set that count for the vote. */
	public final List<TrackedFinding> addedFindings;

	/** The line comments for findings. */
	public final List<IReviewComment> findingComments;

	/** The line comments for commit alerts. */
	public final List<IReviewComment> commitAlertComments;

	/** The vote on the review label. */
	public final EGerritReviewVote vote;

	/** The review message. */
	public final String message;

	/**
	 * The maximum number of finding line comments; if there are more, a hint replaces them. Set when voting, as it may
	 * change after the input was computed.
	 */
	public int findingsCommentsLimit = Integer.MAX_VALUE;

	/** Constructor. */
	public GerritVotingInput(MergeRequest mergeRequest, GerritPatchSetInfo patchSet, List<TrackedFinding> addedFindings,
			List<IReviewComment> findingComments, List<IReviewComment> commitAlertComments, EGerritReviewVote vote,
			String message) {
		this.mergeRequest = mergeRequest;
		this.patchSet = patchSet;
		this.addedFindings = addedFindings;
		this.findingComments = findingComments;
		this.commitAlertComments = commitAlertComments;
		this.vote = vote;
		this.message = message;
	}

	/** Whether there is anything to comment. */
	public boolean hasComments() {
		return !findingComments.isEmpty() || !commitAlertComments.isEmpty();
	}
}
