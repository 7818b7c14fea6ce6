package com.melnevo.service.ai.ccp;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.ai.merge_request.AiReviewJobRun;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.jspecify.annotations.NullMarked;

/**
 * Assigned to a Melnevo project connector to post back artifacts of an agentic review and to clean up earlier
 * reviews on the code collaboration platform.
 */
@NullMarked
public interface IAiReviewConnector {

	/**
	 * ID of the project running the agent.
	 */
	InternalProjectId projectId();

	/**
	 * The native code collaboration platform of this connector.
	 */
	String platformId();

	/**
	 * The repository path as configured on the native code collaboration platform connector.
	 */
	String repositoryPath();

	/**
	 * The username these Melnevo credentials act as on the code collaboration platform.
	 */
	String botUsername() throws ServiceCallException;

	/**
	 * Creates a poster for runs unrelated to a triggering user comment.
	 */
	IAiReviewContextlessPoster createContextlessPoster(long jobId);

	/**
	 * Creates a poster for a comment-triggered run. The poster holds the state needed to
	 * acknowledge the triggering comment in the platform-specific way.
	 */
	IAiReviewCommentAwarePoster createCommentAwarePoster(AiReviewJobRun.CcpTriggerContext triggerContext,
														 long jobId);

	/**
	 * Creates a cleaner that undoes the effects of a previous review described by a persisted entry of the index
	 */
	IAiReviewCleaner createCleaner(long jobId) throws ServiceCallException;
}
