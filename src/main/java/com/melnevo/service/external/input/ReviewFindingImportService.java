/*
 * REST endpoint that turns a list of review comments into code review findings and stores them
 * through the session-based external analysis pipeline. The request handler fills query options
 * and passes the comments to process, which calls back processRequest with them. processRequest
 * converts each comment into a finding and groups the findings by file path. It reads each file's
 * text at the resolved commit and stores one import info per path in the upload session. The
 * public static createReviewFinding is shared with the change message service, so both build
 * findings with the same type, category and Reviewer property.
 */
package com.melnevo.service.external.input;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.core.rest.IExternalUploadRequestPart;
import com.melnevo.core.user.User;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionManager;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/** Service to import review comments from external reviews. */
@Path("api/projects/{project}/findings/review-findings")
public class ReviewFindingImportService
		extends SessionBasedExternalAnalysisServiceBase<SessionBasedExternalAnalysisServiceQueryOptions> {

	/** Imports review comments. */
	@Operation(summary = "Create review finding", description = "Creates a code review finding.", tags = "Findings", responses = {
			@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too "
					+ "far back in time.") })
	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public void createReviewFinding(
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t")
			UnresolvedCommitDescriptor commit,
			@RequestBody(required = true) List<ReviewComment> reviewComments) throws StorageException {
		// The commit, upload message and partition set here are all this endpoint supplies;
		// processRequest later reads the commit back to pick the file contents.
		SessionBasedExternalAnalysisServiceQueryOptions parameters = new SessionBasedExternalAnalysisServiceQueryOptions();
		parameters.setCommit(commit);
		parameters.setUploadMessage("Code Review by " + serviceInfo.getUser().getFullName());
		// Fixed partition, so findings from every review upload go to the same partition.
		parameters.setPartition("code-review-findings");

		// Copied because a List of ReviewComment cannot be passed where a List of the interface
		// type is expected.
		List<IExternalUploadRequestPart> requestParts = new ArrayList<>(reviewComments);
		process(EHttpMethod.POST, requestParts, parameters, "auto-create");
	}

	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session,
	                              ExternalAnalysisImportSessionManager sessionManager,
	                              List<IExternalUploadRequestPart> externalData,
	                              SessionBasedExternalAnalysisServiceQueryOptions parameters)
			throws StorageException {
		// Converts the request bodies into review findings.
		ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos();

		// The cast relies on the parts being the ReviewComment list handed to process above; any
		// other part type throws ClassCastException.
		List<ReviewComment> reviewComments = new ArrayList<>();
		for (IExternalUploadRequestPart datum : externalData) {
			reviewComments.add((ReviewComment) datum);
		}

		// Groups findings by file: three comments, two on one file and one on another, give two
		// keys holding two findings and one finding.
		ListMap<UniformPath, DetachedFinding> reviewFindingsByPath = new ListMap<>();
		for (ReviewComment reviewComment : reviewComments) {
			DetachedFinding reviewFinding = createReviewFinding(reviewComment, getUser());
			reviewFindingsByPath.add(reviewComment.uniformPath, reviewFinding);
		}

		// Reads the index at the resolved commit of the request, so the stored file text matches
		// the commit the findings are attached to.
		BasicTokenElementIndex contentIndex = openProjectIndex(BasicTokenElementIndex.class,
				HistoryAccessOption.readCommit(resolve(parameters.getCommit())));

		// Keys copied into a list so that position i here lines up with position i in the lookup
		// result.
		List<UniformPath> uniformPaths = new ArrayList<>(reviewFindingsByPath.getKeys());
		// Entries can be null, for instance for a path the index has no element for at that
		// commit.
		List<@Nullable BasicTokenElementInfo> tokenElements = contentIndex.getTokenElementsFor(uniformPaths);

		for (int i = 0; i < uniformPaths.size(); i++) {
			// Content stays null for such paths; their findings are still stored, just without
			// file text.
			String content = null;
			BasicTokenElementInfo tokenElement = tokenElements.get(i);
			if (tokenElement != null) {
				content = tokenElement.getText();
			}

			List<DetachedFinding> findings = new ArrayList<>(
					reviewFindingsByPath.getCollectionOrEmpty(uniformPaths.get(i)));

			// The path is rendered with toStringAsMigrationFrontier, as in the finding's location,
			// so info and findings use the same path string.
			infos.addInfo(new ExternalAnalysisImportInfoFindings(uniformPaths.get(i).toStringAsMigrationFrontier(),
					findings, content));
		}

		// All infos are stored in one call after the loop; if the index read throws
		// StorageException, nothing from this request is stored.
		sessionManager.storeNewImportInfosForSession(session, infos);
	}

	/**
	 * Builds a text region on the comment's file from startLine to endLine as given, with -1 for
	 * the two values before them.
	 */
	private static DetachedFinding createReviewFinding(ReviewComment reviewComment, User reviewer) {
		return createReviewFinding(reviewComment.message,
				new TextRegionLocation(reviewComment.uniformPath.toStringAsMigrationFrontier(), -1, -1,
						reviewComment.startLine, reviewComment.endLine),
				reviewer);
	}

	public static DetachedFinding createReviewFinding(String message, ElementLocation location, User reviewer) {
		// Type name and category are fixed, so every review finding shares them, whether created
		// here or as a replacement.
		DetachedFinding reviewFinding = new DetachedFinding("Review Comment", "Code Review", message, location);
		reviewFinding.setProperty("Reviewer", reviewer.getFullName());
		return reviewFinding;
	}

	/**
	 * A comment by the reviewer on a file
	 *
	 * @param uniformPath
	 * 		the path of the commented file, resolved to its code path
	 * @param startLine
	 * 		is the first line of the review finding
	 * @param endLine
	 * 		is the last line of the review finding, if it is a multi-line comment
	 */
	public record ReviewComment(@JsonProperty UniformPath uniformPath, @JsonProperty String message,
								@JsonProperty int startLine, @JsonProperty int endLine)
			implements IExternalUploadRequestPart {
		/**
		 * The compact constructor resolves the path before the field is set, so grouping keys and
		 * locations all see the code path; a null uniformPath throws NullPointerException here.
		 */
		public ReviewComment {
			uniformPath = uniformPath.resolveToCodePath();
		}
	}
}
