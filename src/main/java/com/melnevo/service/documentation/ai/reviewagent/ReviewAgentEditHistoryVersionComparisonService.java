/*
 * Compares two edit versions of a review agent. It opens the global review agent versioned index
 * and looks up the agent's version history. It then resolves both requested version numbers to
 * agent states through that history, using the same global storage system, and hands the pair to a
 * comparison routine that builds the difference. The result is null, documented as a 204 response,
 * when the id has no history or the old version is not strictly lower than the new one.
 */
package com.melnevo.service.documentation.ai.reviewagent;

import com.melnevo.core.ai.reviewagent.model.ReviewAgent;
import com.melnevo.core.ai.reviewagent.model.ReviewAgentDifference;
import com.melnevo.core.ai.reviewagent.model.ReviewAgentEditVersionComparison;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.index.ai.reviewagent.ReviewAgentVersionedIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Service endpoint to get the difference between two versions of an agent as a {@link ReviewAgentDifference}.
 */
@Path("api/review-agents/compare-versions/{reviewAgentId}")
public class ReviewAgentEditHistoryVersionComparisonService extends ApiBase {

	/** Returns the difference between an old edit version and a newer edit version of a review agent. */
	@GET
	@Operation(summary = "Review agent version difference", description = "Calculates and returns the difference " +
			"between an older edit version and a newer version of a review agent.", tags = {"AI"})
	@ApiResponse(responseCode = "204", description =
			"No such review agent exists, or the version range is empty " + "(old-version is not older than new-version).")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REVIEW_AGENTS, permissions = {EBasicPermission.VIEW},
			entityPathParameter = "reviewAgentId")
	public @Nullable ReviewAgentDifference getReviewAgentEditHistoryVersionDiff(
			@PathParam("reviewAgentId") String reviewAgentId, @Parameter(required = true, description = "The " +
			"version number of the newer version") @QueryParam("new-version") int newVersion,
			@Parameter(required = true, description = "The version number of the older version") @QueryParam(
					"old-version") int oldVersion)
			throws StorageException {
		// One storage system instance is used both to open the index and to resolve each version,
		// so all reads go through the same system.
		GlobalStorageSystem globalStorageSystem = getGlobalStorageSystem();
		ReviewAgentVersionedIndex.ReviewAgentVersionHistory editHistory =
				globalStorageSystem.openGlobalIndex(ReviewAgentVersionedIndex.class)
						.getReviewAgentVersionHistory(reviewAgentId);

		// Both checks gate every lookup: old-version 3 with new-version 5 proceeds, while 5 and 5,
		// or 5 and 3, return null without reading either version. Omitted int query parameters
		// default to 0 in JAX-RS, so leaving both out gives 0 < 0, which is false.
		if (editHistory != null && oldVersion < newVersion) {
			// The versions are resolved old first, then new, and passed to the comparison in that
			// order, so the difference runs from oldAgent to newAgent.
			ReviewAgent oldAgent = editHistory.getReviewAgentForVersionNumber(oldVersion, globalStorageSystem);
			ReviewAgent newAgent = editHistory.getReviewAgentForVersionNumber(newVersion, globalStorageSystem);
			return ReviewAgentEditVersionComparison.getReviewAgentComparison(oldAgent, newAgent);
		}

		// JAX-RS turns a null return from a resource method into the 204 No Content response
		// declared above.
		return null;
	}

}
