package com.melnevo.service.ai.ccp;

import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Platform agnostic marker interface to post back AI review artifacts to a code collaboration platform,
 * e.g. notes and reactions. It is sealed to the comment-aware and the contextless variant.
 */
@NullMarked
public sealed interface IAiReviewPoster permits IAiReviewCommentAwarePoster, IAiReviewContextlessPoster {

	/**
	 * Helper record to keep a record on code collaboration platform artifacts which have been posted, like review summary 
	 * note IDs and discussion thread IDs of comments added to code.
	 */
	record PostedArtifacts(
			long summaryNoteId,
			List<String> postedDiscussionIds,
			@Nullable String commit
	) {
		/**
		 * The list is copied on construction so later changes to the caller's list cannot alter
		 * the recorded artifacts. List.copyOf also rejects null elements.
		 */
		public PostedArtifacts {
			postedDiscussionIds = List.copyOf(postedDiscussionIds);
		}
	}
}
