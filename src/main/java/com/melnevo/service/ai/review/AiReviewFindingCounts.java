/*
 * Holds counts of findings rated positive, rejected or unrated for JSON. AiReviewFindingCounter
 * accumulates them mutably, one rating per add call or whole counters via addAll, and build
 * returns a record of the current totals.
 */
package com.melnevo.service.ai.review;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.ai.merge_request.response.EAiReviewFindingRating;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public record AiReviewFindingCounts(
		@JsonProperty long positive,
		@JsonProperty long rejected,
		@JsonProperty long unrated
) {

	public static final class AiReviewFindingCounter {

		private long positive;
		private long rejected;
		private long unrated;

		/**
		 * A null rating counts as unrated, and NEGATIVE increments the rejected field.
		 */
		public void add(@Nullable EAiReviewFindingRating rating) {
			if (rating == null) {
				unrated++;
				return;
			}
			switch (rating) {
				case POSITIVE -> positive++;
				case NEGATIVE -> rejected++;
			}
		}

		/** Adds the counts of the other counter to this one. */
		public void addAll(AiReviewFindingCounter other) {
			positive += other.positive;
			rejected += other.rejected;
			unrated += other.unrated;
		}

		public AiReviewFindingCounts build() {
			return new AiReviewFindingCounts(positive, rejected, unrated);
		}
	}
}
