/*
 * REST endpoint that marks a review finding as resolved. The request handler logs the finding ID,
 * puts it into query options with the commit and an upload message naming the current user, and
 * hands them to the inherited process pipeline. The pipeline calls back
 * createAnalysisImportInfoFindings with the tracked finding. The callback returns an import info
 * for that finding's file with no new findings and the tracked finding in the second list. This is
 * the shape the change message service uses, minus the replacement finding.
 */
package com.melnevo.service.external.input;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Inserts resolution information for a review finding. */
@Path("api/projects/{project}/review-findings/{findingId}/resolution")
public class ReviewFindingResolutionService extends ReviewFindingServiceBase<ReviewFindingServiceQueryOptions> {

	/** Mark an existing review finding as resolved. */
	@Operation(summary = "Resolve code review finding", description = "Mark the provided code review finding as "
			+ "resolved.", tags = "Findings", responses = {
			@ApiResponse(responseCode = "404", description = "Finding with given ID not found."),
			@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too "
					+ "far back in time.") })
	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public void resolveReviewFinding(
			@Parameter(description = "ID of the resolved finding") @PathParam("findingId") String findingId,
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t")
			UnresolvedCommitDescriptor commit) throws StorageException {
		// Records the finding ID in the request log before processing, so it is logged even if
		// processing fails.
		logManager.logParameter("id", findingId);
		ReviewFindingServiceQueryOptions parameters = new ReviewFindingServiceQueryOptions(commit, findingId,
				"Code Review Finding Resolution by " + serviceInfo.getUser().getFullName());
		// No request body is sent, hence null parts; the finding is identified only by the ID in
		// the options.
		process(EHttpMethod.POST, null, parameters, "auto-create");
	}

	@Override
	protected ExternalAnalysisImportInfoFindings createAnalysisImportInfoFindings(TrackedFinding trackedFinding,
			ReviewFindingServiceQueryOptions parameters) {
		// The empty first list means nothing replaces the finding, so it goes away without a
		// successor, unlike a message change.
		return new ExternalAnalysisImportInfoFindings(trackedFinding.getLocation().getUniformPath(),
				Collections.emptyList(), List.of(new DetachedFinding(trackedFinding)));
	}
}
