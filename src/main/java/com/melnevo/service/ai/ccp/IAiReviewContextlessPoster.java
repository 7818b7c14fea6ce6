package com.melnevo.service.ai.ccp;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.ai.merge_request.response.AiReviewResponse;

import org.jspecify.annotations.NullMarked;

/**
 * A comment-less variant of {@link IAiReviewPoster} for reviews that are not tied to a triggering comment of the
 * platform.
 */
@NullMarked
public non-sealed interface IAiReviewContextlessPoster extends IAiReviewPoster {

	/**
	 * Posts the review result and returns the posted artifacts.
	 */
	PostedArtifacts postResult(AiReviewResponse response, String reviewedRevision) throws ServiceCallException;
}
