package com.melnevo.migration.impl.storage.v235;

import java.io.Serializable;

/** Intermediate representation of the AI-review state record used by the v235 migration. */
public record V235MergeRequestAiReviewState(long lastReviewStartTimestamp, V235EAiReviewState state)
		implements Serializable {

	/**
	 * Fixed so that values written by this migration keep deserializing as long as the record
	 * stays unchanged.
	 */
	private static final long serialVersionUID = 1L;

}
