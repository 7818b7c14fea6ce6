package com.melnevo.index.ai.merge_request.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * The consolidated, persisted outcome of an AI review: the findings the review produced (already
 * id-assigned by the {@link AiReviewIdAssigner}) plus the optional overview summary rendered above them
 * on the merge request.
 *
 * @param id
 * 		A random UUID assigned when the review was consolidated.
 * @param findings
 * 		The findings of the review, in a stable order.
 * @param summaryComment
 * 		The optional overview summary rendered above the findings on the MR. {@code null} when there is
 * 		none.
 */
@NullMarked
@IndexValueClass(containedInBackup = true)
public record AiReviewResponse(@JsonProperty String id, @JsonProperty List<AiReviewFinding> findings,
							   @JsonProperty @Nullable String summaryComment) implements Serializable {
	/**
	 * Persisted in the index and its backups; field changes affect reading stored reviews.
	 */
	private static final long serialVersionUID = 1L;
}
