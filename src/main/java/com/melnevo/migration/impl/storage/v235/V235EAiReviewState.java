package com.melnevo.migration.impl.storage.v235;

/** Historical {@code com.melnevo.index.ai.merge_request.EAiReviewState} names used by the v235 migration. */
public enum V235EAiReviewState {

	/**
	 * Indicates that a review is currently in progress.
	 */
	RUNNING,

	/**
	 * Indicates that a review has been completed.
	 */
	COMPLETED,

	/**
	 * Indicates that a review has failed.
	 */
	FAILED,

	/**
	 * Indicates that a review was canceled.
	 */
	CANCELED;

}
