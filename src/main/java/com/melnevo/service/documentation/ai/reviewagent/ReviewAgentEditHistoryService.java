/*
 * Serves the edit history of one review agent, read from the global review agent versioned index,
 * as a list of edit versions. Callers need view permission on the agent named in the path. An id
 * with no recorded history yields an empty list rather than an error.
 */
package com.melnevo.service.documentation.ai.reviewagent;

import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.index.ai.reviewagent.ReviewAgentVersionedIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Method paths below are resolved relative to this base, so the full route of the history endpoint
 * is api/review-agents/history/{reviewAgentId}.
 */
@Path("api/review-agents")
public class ReviewAgentEditHistoryService extends ApiBase {

	/** Returns the edit history of a specific review agent. */
	@GET
	@Path("history/{reviewAgentId}")
	@Operation(summary = "Review Agent Edit History", description = "Returns the different versions of a review agent containing a version corresponding to each " +
			"time the review agent was edited.", tags = {"AI"})
	@RequiresBasicPermission(scope = EBasicPermissionScope.REVIEW_AGENTS, permissions = {EBasicPermission.VIEW},
			entityPathParameter = "reviewAgentId")
	public List<ReviewAgentVersionedIndex.ReviewAgentEditVersion> getReviewAgentEditVersionHistory(
			@PathParam("reviewAgentId") String reviewAgentId) throws StorageException {
		ReviewAgentVersionedIndex.ReviewAgentVersionHistory reviewAgentVersionHistory =
				serviceInfo.getIndexLayer().openGlobalStorageSystem()
						.openGlobalIndex(ReviewAgentVersionedIndex.class)
						.getReviewAgentVersionHistory(reviewAgentId);
		// A null history means the index has no entry for this id; it is turned into an immutable
		// empty list so callers always receive a list, never null.
		if (reviewAgentVersionHistory == null) {
			return List.of();
		}

		return reviewAgentVersionHistory.history();
	}
}
