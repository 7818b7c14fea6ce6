package com.melnevo.index.ai.merge_request.content;

/**
 * Base class for providers of {@link EReviewContentType content} for an AI coding review.
 */
public abstract class ReviewContentProviderBase {
	/**
	 * Provides the requested content for the AI coding review of a merge request.
	 * 
	 * @throws ReviewContentException
	 *             if the requested content cannot be provided
	 */
	public abstract String provide(ReviewDataContext context) throws ReviewContentException;
}
