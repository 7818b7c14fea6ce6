/*
 * Serves the read endpoints for a project's merge requests, plus one hidden administrative clear
 * operation. Each request opens only the project indexes it needs. The list and single-item
 * endpoints share addVoteAndFindingsSummaryToMergeRequest, which joins a stored merge request with
 * the newest voting record for its source branch and a finding churn count taken from its stored
 * delta. The delta endpoint instead maps the stored delta into MergeRequestDeltaDto and truncates
 * the churn list according to the request's truncation parameters. A missing merge request or
 * delta yields null, which the annotations document as a 204 response.
 */
package com.melnevo.service.merge_request;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.merge_request.ExtendedMergeRequest;
import com.melnevo.index.merge_request.ExtendedMergeRequestsInfo;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.critical_changes.MergeRequestCriticalChangeInfo;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.requirements_tracing.merge_request.ImpactedSpecItemsDelta;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.findings.FindingChurnListDto;
import com.melnevo.service.findings.FindingChurnTruncationParameter;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * API endpoint for retrieving merge request information.
 */
@Path("api/projects/{project}/merge-requests")
public class MergeRequestService extends ApiBase {

	/**
	 * Represents a delta between the current state of a merge request relative to the target branch
	 *
	 * @param mergeBase                          The computed merge base.
	 * @param numberOfPendingExclusions          The number of findings that must be rebased to apply pending exclusions
	 *                                           and assessments
	 * @param findingChurnList                   The total list of changed findings.
	 * @param testGapStates                      The aggregated test gap states.
	 * @param impactedSpecItemsDelta             The delta between the impacted specification items of a merge request
	 *                                           and the target branch.
	 * @param criticalChangeInfo                 The computed critical Changes of this merge request.
	 */
	public record MergeRequestDeltaDto(@Nullable MergeBaseInfo mergeBase,
		FindingChurnListDto findingChurnList, int numberOfPendingExclusions,
		ImpactedSpecItemsDelta impactedSpecItemsDelta, @Nullable CounterSet<ETestGapState> testGapStates,
		@Nullable MergeRequestCriticalChangeInfo criticalChangeInfo) {

	}

	/**
	 * Every stored merge request is enriched before MergeRequestFilterSortUtils applies the
	 * options. The cost therefore grows with the size of the whole index, not with how many
	 * entries survive the filter.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "List of merge requests, total number and existing status.", tags = {
			"Merge Requests" })
	public ExtendedMergeRequestsInfo listMergeRequests(@BeanParam MergeRequestOptions mergeRequestOptions)
			throws StorageException,
			ExecutionException,
			InterruptedException {
		// All three indexes are opened once here and shared by every parallel task below, instead
		// of being reopened per merge request.
		MergeRequestIndex mergeRequestIndex = openProjectIndex(MergeRequestIndex.class, null);
		VotingRecordIndex votingRecordIndex = openProjectIndex(VotingRecordIndex.class, null);
		MergeRequestDeltaIndex mergeRequestDeltaIndex = openProjectIndex(MergeRequestDeltaIndex.class, null);

		// Each task reads both indexes for one merge request; the results are gathered into a
		// mutable ArrayList.
		List<ExtendedMergeRequest> extendedMergeRequests = getParallelTaskExecutor().computeInParallel(
				mergeRequestIndex.getAllMergeRequests(),
				mergeRequest -> addVoteAndFindingsSummaryToMergeRequest(votingRecordIndex, mergeRequestDeltaIndex,
						mergeRequest),
				Collectors.toCollection(ArrayList::new));

		// The filter and sort step receives the full enriched list and builds the returned info
		// object from it.
		return MergeRequestFilterSortUtils.sortedFilteredMergeRequests(mergeRequestOptions, extendedMergeRequests);
	}

	@GET
	@Path("{idWithRepository}/delta")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get a merge request analysis delta", tags = "Merge Requests")
	@ApiResponse(responseCode = "204", description = "Merge request delta for the merge request with the given ID is null.")
	public @Nullable MergeRequestDeltaDto getMergeRequestDelta(
		@PathParam("idWithRepository") MergeRequestIdentifier identifier,
		@BeanParam FindingChurnTruncationParameter truncationParameter
	) throws StorageException {
		// Only the delta index is needed here; voting records play no part in this response.
		MergeRequestDeltaIndex mergeRequestDeltaIndex = openProjectIndex(MergeRequestDeltaIndex.class, null);

		// Only the finding churn list is converted and truncated; the merge base, pending
		// exclusion count, spec item delta, test gap states and critical change info pass through
		// unchanged. An absent delta maps to null.
		return mergeRequestDeltaIndex.getDelta(identifier)
				.map(delta -> new MergeRequestDeltaDto(
						delta.mergeBase(),
						truncationParameter.truncated(
							FindingChurnListDto.of(delta.findingChurnList())
						),
						delta.numberOfPendingExclusions(),
						delta.impactedSpecItemsDelta(),
						delta.testGapStates(),
						delta.criticalChangeInfo()
				))
				.orElse(null);
	}

	@GET
	@Path("{idWithRepository}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get a single merge request", tags = "Merge Requests")
	@ApiResponse(responseCode = "204", description = "Merge request with the given ID does not exist.")
	public @Nullable ExtendedMergeRequest getMergeRequest(
			@PathParam("idWithRepository") MergeRequestIdentifier identifier) throws StorageException {
		MergeRequestIndex mergeRequestIndex = openProjectIndex(MergeRequestIndex.class, null);
		// The lookup is by the identifier from the path, which carries the repository as well as
		// the ID.
		Optional<MergeRequest> mergeRequest = mergeRequestIndex.getMergeRequest(identifier);
		// Returning early avoids opening the voting and delta indexes for a merge request that
		// does not exist.
		if (mergeRequest.isEmpty()) {
			return null;
		}

		VotingRecordIndex votingRecordIndex = openProjectIndex(VotingRecordIndex.class, null);
		MergeRequestDeltaIndex mergeRequestDeltaIndex = openProjectIndex(MergeRequestDeltaIndex.class, null);

		return addVoteAndFindingsSummaryToMergeRequest(votingRecordIndex, mergeRequestDeltaIndex, mergeRequest.get());
	}

	@DELETE
	@Hidden
	@Path("clear-index-without-polling-timestamps")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void clearMergeRequestIndexWithoutResettingPollingTimestamps() throws StorageException {
		MergeRequestIndex mergeRequestIndex = openProjectIndex(MergeRequestIndex.class, null);
		// Every other entry is dropped, but the stored last-poll timestamp is kept.
		mergeRequestIndex.clearIndexExceptLastPollTimestamp();
	}

	/**
	 * Add latest voting record (even if vote is <code>null</code>) to
	 * {@link ExtendedMergeRequest}.
	 */
	private static ExtendedMergeRequest addVoteAndFindingsSummaryToMergeRequest(
			VotingRecordIndex votingRecordIndex, MergeRequestDeltaIndex mergeRequestDeltaIndex,
			MergeRequest mergeRequest
	) throws StorageException {
		// The vote lookup is keyed by source branch, not by merge request identifier, so two merge
		// requests from the same branch get the same record. The churn count is null whenever no
		// delta is stored for the identifier.
		return new ExtendedMergeRequest(
				mergeRequest,
				votingRecordIndex.getNewestRecordForBranch(mergeRequest.getSourceBranch()),
				mergeRequestDeltaIndex.getDelta(mergeRequest.identifier)
						.map(t -> new FindingChurnCount(t.findingChurnList()))
						.orElse(null)
		);
	}
}
