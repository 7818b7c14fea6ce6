package com.melnevo.service.ai.ccp;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEntry;

import org.jspecify.annotations.NullMarked;

/**
 * Undoes an older agentic review on a merge request before the current one is posted.
 * <p>
 * The agentic review service is decoupled from the concrete platform — the concrete
 * cleaner is created by the platform-specific {@link IAiReviewConnector}.
 */
@NullMarked
public interface IAiReviewCleaner {

	/**
	 * Text used to mark an older review as outdated after a newer review replaced it.
	 */
	String OUTDATED_REVIEW_TEXT = "This agentic review is outdated — a newer review replaced it and its comments that had no reply were removed.";

	/**
	 * Undoes the platform-side effects of a previous review described by the given persisted entry.
	 */
	void cleanupPrevious(AiMergeRequestReviewEntry entry) throws ServiceCallException;
}
