/*
 * REST endpoints under a project's merge request: one reports test coverage of new and changed
 * lines, the other the changed lines of one file. Both look up the merge request, take the latest
 * commit on its source branch as head, and resolve a merge base against it. The merge base comes
 * from the merge request delta index when a stored delta exists, otherwise it is computed from
 * head and the latest target-branch commit. Coverage is delegated to the line coverage calculator
 * over project storage. Changed lines come from comparing file content at the merge base and at
 * head.
 */
package com.melnevo.service.merge_request.testcoverage;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.testcoverage.MergeRequestLineCoverageCalculator;
import com.melnevo.index.merge_request.testcoverage.TestCoverageDeltaInfo;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Returns coverage statistics on merge requests */
@Path("api/projects/{project}/merge-requests/{idWithRepository}/test-coverage")
public class MergeRequestTestCoverageService extends DirectedCommitDeltaServiceBase {

	/**
	 * Requires view permission on the project; an unknown merge request ends in a not-found
	 * response from getMergeRequest.
	 */
	@GET
	@Operation(summary = "Get merge request test coverage", description = "Calculates how much lines of the new and changed lines are covered by tests.", tags = {
			"Merge Requests", "Test Coverage" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TestCoverageDeltaInfo getMergeRequestTestCoverage(
			@PathParam("idWithRepository") MergeRequestIdentifier mergeRequestIdentifier)
			throws StorageException {
		MergeRequest request = getMergeRequest(mergeRequestIdentifier);
		// Head is whatever is latest on the source branch at request time, so results follow new
		// pushes rather than a fixed commit.
		CommitDescriptor headCommit = CommitDescriptor.latestOnBranch(request.getSourceBranch());
		MergeBaseInfo mergeBase = determineMergeBase(request, headCommit);

		return MergeRequestLineCoverageCalculator.getLineCoverageDelta(serviceInfo.getProjectStorageSystem(),
				headCommit, mergeBase, mergeRequestIdentifier);
	}

	@GET
	@Path("changed-lines")
	@Operation(summary = "Get merge request changed lines", description = "Calculates the lines that have been changed in the merge request for the given file.", tags = {
			"Merge Requests" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public CompactLines getMergeRequestChangedLines(
			@PathParam("idWithRepository") MergeRequestIdentifier mergeRequestIdentifier,
			@Parameter(required = true) @QueryParam("origin-path") UniformPath originPath,
			@Parameter(required = true) @QueryParam("path") UniformPath path)
			throws StorageException {
		MergeRequest request = getMergeRequest(mergeRequestIdentifier);
		CommitDescriptor headCommit = CommitDescriptor.latestOnBranch(request.getSourceBranch());
		MergeBaseInfo mergeBase = determineMergeBase(request, headCommit);

		HistoryAccessOption baselineReadCommit = HistoryAccessOption.readCommit(mergeBase.getMergeBase());
		HistoryAccessOption headReadCommit = HistoryAccessOption.readCommit(headCommit);
		// Each side reads the content index through its own commit view, so the baseline and head
		// lookups see different histories.
		TokenElementIndex baselineIndex = openProjectIndex(TokenElementIndex.class, "content", baselineReadCommit);
		TokenElementIndex headIndex = openProjectIndex(TokenElementIndex.class, "content", headReadCommit);
		TokenElementInfo baselineContent = baselineIndex.getTokenElement(originPath);
		TokenElementInfo headContent = headIndex.getTokenElement(path);
		// The result holds the head-side lines that are new or changed relative to the baseline
		// content.
		return MergeRequestLineCoverageCalculator.calculateNewAndChangedLines(baselineContent, headContent);
	}

	private MergeBaseInfo determineMergeBase(MergeRequest request, CommitDescriptor headCommit) throws StorageException {
		MergeRequestDeltaIndex mergeRequestDeltaIndex = openProjectIndex(MergeRequestDeltaIndex.class, null);
		// A stored merge base from the delta index is preferred over computing one.
		Optional<MergeBaseInfo> mergeBase = mergeRequestDeltaIndex.getDelta(request.identifier)
				.map(MergeRequestDeltaIndex.MergeRequestDelta::mergeBase);
		if (mergeBase.isPresent()) {
			return mergeBase.get();
		}
		// Without a stored delta, the merge base is derived from the current source and target
		// branch heads.
		return getMergeBaseInfo(headCommit, CommitDescriptor.latestOnBranch(request.getTargetBranch()), null);
	}

	private MergeRequest getMergeRequest(MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		MergeRequestIndex mergeRequestIndex = openProjectIndex(MergeRequestIndex.class, null);
		Optional<MergeRequest> mergeRequest = mergeRequestIndex.getMergeRequest(mergeRequestIdentifier);
		if (mergeRequest.isEmpty()) {
			// Jakarta REST turns NotFoundException into an HTTP 404, so callers get not-found
			// instead of a server error.
			throw new NotFoundException("Merge request " + mergeRequestIdentifier + " not found");
		}
		return mergeRequest.get();
	}

}
