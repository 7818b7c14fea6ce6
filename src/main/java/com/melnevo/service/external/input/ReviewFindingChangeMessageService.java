/*
 * REST endpoint that replaces the message of an existing review finding. The request handler packs
 * the finding ID, commit, new message and an upload message into query options and hands them to
 * the inherited process pipeline. That pipeline calls back createAnalysisImportInfoFindings with
 * the tracked finding. The callback builds a new finding with the new message at the same location
 * and passes the tracked finding in the second list. The message change is therefore stored as a
 * replacement, in the same shape the resolution service uses, but with a successor finding.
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

import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Service to change the message of a review finding. */
@Path("api/projects/{project}/review-findings/{findingId}/message")
public class ReviewFindingChangeMessageService
		extends ReviewFindingServiceBase<ReviewFindingChangeMessageService.ReviewFindingChangeMessageServiceQueryOptions> {

	/** Change message of an existing review finding. */
	@Operation(summary = "Changes review finding message", description = "Change the message of a review finding.", tags = "Findings", responses = {
			@ApiResponse(responseCode = "404", description = "Finding with given ID not found."),
			@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too "
					+ "far back in time.") })
	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public void changeReviewFindingMessage(
			@Parameter(description = "ID of the resolved finding") @PathParam("findingId") String findingId,
			@Parameter(description = "The new finding message") @QueryParam("message") String message,
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t")
			UnresolvedCommitDescriptor commit) throws StorageException {
		// The upload message names the current user, e.g. "Code Review Finding Change by" followed
		// by their full name; the new message text travels separately in findingMessage.
		ReviewFindingChangeMessageServiceQueryOptions parameters = new ReviewFindingChangeMessageServiceQueryOptions(
				commit, findingId, message, "Code Review Finding Change by " + serviceInfo.getUser().getFullName());
		// No request body parts are sent, hence null; the finding to change is found through the
		// options' finding ID instead.
		process(EHttpMethod.POST, null, parameters, "auto-create");
	}

	/**
	 * Creates a finding with the new message as a replacement for the original
	 * finding.
	 */
	@Override
	protected ExternalAnalysisImportInfoFindings createAnalysisImportInfoFindings(TrackedFinding trackedFinding,
			ReviewFindingChangeMessageServiceQueryOptions parameters) {
		// Keeps the original location but sets the Reviewer property from the current user, so
		// after a change the finding names whoever edited it, not the first reviewer.
		DetachedFinding newFinding = ReviewFindingImportService.createReviewFinding(parameters.findingMessage,
				trackedFinding.getLocation(), getUser());
		// Both findings share the tracked finding's file path, so addition and replacement land on
		// the same file.
		return new ExternalAnalysisImportInfoFindings(trackedFinding.getLocation().getUniformPath(), List.of(newFinding),
				List.of(new DetachedFinding(trackedFinding)));
	}

	/** Query parameters for {@link ReviewFindingChangeMessageService}. */
	protected static class ReviewFindingChangeMessageServiceQueryOptions extends ReviewFindingServiceQueryOptions {
		/**
		 * Text of the replacement finding, kept apart from the commit message passed to the
		 * superclass.
		 */
		private final String findingMessage;

		/**
		 * Private, so only the enclosing service can build these options, always from its request
		 * parameters.
		 */
		private ReviewFindingChangeMessageServiceQueryOptions(UnresolvedCommitDescriptor commit, String findingId,
				String findingMessage, String commitMessage) {
			super(commit, findingId, commitMessage);
			this.findingMessage = findingMessage;
		}
	}
}
