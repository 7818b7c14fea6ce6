/*
 * Exposes a POST endpoint under api/agentic-review-cleanup that lets a caller schedule
 * AiMergeRequestReviewCleanupTrigger by hand on the maintenance project. The endpoint only hands
 * the job to the scheduler, and the review removal itself happens later in the trigger.
 */
package com.melnevo.service.ai;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewCleanupTrigger;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

/**
 * Service to manually trigger the cleanup of old agentic merge request reviews, by scheduling the
 * {@link AiMergeRequestReviewCleanupTrigger}.
 */
@Path("api/agentic-review-cleanup")
@NullMarked
public class AiMergeRequestReviewCleanupService extends ApiBase {

	/**
	 * Only callers holding the global ACCESS_ADMINISTRATIVE_SERVICES permission get through, and
	 * the void return gives them no job handle to follow.
	 */
	@POST
	@Operation(summary = "Run agentic review cleanup", description = "Removes agentic merge request reviews older than 90 days.", tags = "AI")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void runAiReviewCleanup() throws StorageException {
		// The scheduling reason embeds the calling user's name so the job's origin stays
		// traceable.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(),
				JobDescriptor.forMaintenanceProject()
						.withPrivilegedTrigger(AiMergeRequestReviewCleanupTrigger.class)
						.withSchedulingReason("Scheduled through the agentic review cleanup service by the user '"
								+ getUser().getUsername() + "'.")
						.build());
	}

}
