/*
 * Exposes REST endpoints for a project's merge requests. It lists all of them with voting,
 * finding-count and AI review data attached, returns one with its users resolved, returns the
 * latest analysis delta, and clears the merge request index for tests. Each endpoint opens the
 * project indexes it needs per call. ExtendedMergeRequest objects are built by one shared static
 * helper from the voting record index, the delta index and an optional AI review state. The AI
 * review index may be absent from a project, so both review lookups check for it first and fall
 * back to no review data.
 */
package com.melnevo.service.merge_request;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewIndex;
import com.melnevo.index.ai.merge_request.EAiReviewState;
import com.melnevo.index.ai.merge_request.MergeRequestAiReviewState;
import com.melnevo.index.merge_request.ExtendedMergeRequest;
import com.melnevo.index.merge_request.ExtendedMergeRequestsInfo;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestDeltaDto;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex;
import com.melnevo.index.merge_request.MergeRequestFindingChurnListDto;
import com.melnevo.index.merge_request.MergeRequestFindingCount;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestUserResolution;
import com.melnevo.index.merge_request.UserResolvedMergeRequest;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.findings.FindingChurnTruncationParameter;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.issues.MelnevoUserAliasResolver;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

/** A service for accessing merge requests and their analysis deltas. */
@Path("api/projects/{project}/merge-requests")
public class MergeRequestService extends ApiBase {

	/**
	 * List of merge requests, total number and existing status.
	 *
	 * @param mergeRequestOptions options for filtering and sorting the returned list of merge requests
	 * @return the filtered and sorted merge requests
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "List of merge requests, total number and existing status.", tags = "Merge Requests")
	public ExtendedMergeRequestsInfo listMergeRequests(@BeanParam MergeRequestOptions mergeRequestOptions)
			throws StorageException, ExecutionException, InterruptedException {
		// All indexes and the whole AI review state map are fetched once before the parallel step.
		// Each parallel task then only reads these shared objects rather than opening indexes per
		// merge request.
		MergeRequestIndex mergeRequestIndex = openProjectIndex(MergeRequestIndex.class, null);
		VotingRecordIndex votingRecordIndex = openProjectIndex(VotingRecordIndex.class, null);
		MergeRequestDeltaIndex mergeRequestDeltaIndex = openProjectIndex(MergeRequestDeltaIndex.class, null);
		Map<MergeRequestIdentifier, MergeRequestAiReviewState> agenticReviews = getAgenticReviewStates();

		// The review map is queried with the identifier passed through
		// AiMergeRequestReviewIndex.normalize, not the raw identifier. A merge request with no
		// entry gets null and therefore no review timestamp or state. Results are collected into
		// an ArrayList for the filter and sort step.
		List<ExtendedMergeRequest> extendedMergeRequests = getParallelTaskExecutor().computeInParallel(
				mergeRequestIndex.getAllMergeRequests(),
				mergeRequest -> createExtendedMergeRequest(votingRecordIndex, mergeRequestDeltaIndex, mergeRequest,
						agenticReviews.get(
								AiMergeRequestReviewIndex.normalize(mergeRequest.identifier))
				),
				Collectors.toCollection(ArrayList::new)
		);

		// Filtering and sorting run on the extended objects only after every merge request has
		// been built. The options object decides which ones are kept and in what order.
		return MergeRequestFilterSortUtils.sortedFilteredMergeRequests(mergeRequestOptions,
				extendedMergeRequests);
	}

	/** Returns the last available merge request analysis delta. */
	@GET
	@Path("{idWithRepository}/delta")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get a merge request analysis delta", tags = "Merge Requests")
	@ApiResponse(
			responseCode = "204",
			description = "Merge request delta for the merge request with the given ID is null."
	)
	public @Nullable MergeRequestDeltaDto getMergeRequestDelta(
			@PathParam("idWithRepository") MergeRequestIdentifier identifier,
			@BeanParam FindingChurnTruncationParameter truncationParameter,
			@QueryParam("include-vote-pattern-exclusions") @DefaultValue("false") @Parameter(description = "Whether to include findings in paths that are excluded according to the configured vote include/exclude patterns. If true, these findings are added to the respective lists of added, removed and changed-code findings.") boolean includeVotePatternExclusions)
			throws StorageException {

		MergeRequestDeltaIndex mergeRequestDeltaIndex = openProjectIndex(MergeRequestDeltaIndex.class, null);
		// A stored delta is returned only if getValidDelta accepts it; otherwise the result is
		// null, which the endpoint documents as status 204. The finding churn list is converted
		// using the vote-pattern flag and then truncated by the caller's truncation parameter.
		// Counts, spec-item delta, test gap states and critical change info are copied as they
		// are.
		return getValidDelta(mergeRequestDeltaIndex, openCommitDescriptorIndex(), identifier)
				.map(delta -> new MergeRequestDeltaDto(delta.mergeBase(),
						truncationParameter.truncated(MergeRequestFindingChurnListDto.of(delta.findingChurnList(), includeVotePatternExclusions)),
						delta.findingCounts(),
						delta.impactedSpecItemsDelta(),
						delta.testGapStates(),
						delta.criticalChangeInfo()
				))
				.orElse(null);
	}

	/**
	 * Returns a single {@link UserResolvedMergeRequest} identified by its {@link MergeRequestIdentifier}.
	 * <p>
	 * Returns {@code null} if the merge request could not be found.
	 */
	@GET
	@Path("{idWithRepository}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get a single merge request", tags = "Merge Requests")
	@ApiResponse(responseCode = "204", description = "Merge request with the given ID does not exist.")
	public @Nullable UserResolvedMergeRequest getMergeRequest(
			@PathParam("idWithRepository") MergeRequestIdentifier identifier)
			throws StorageException {
		MergeRequestIndex mergeRequestIndex = openProjectIndex(MergeRequestIndex.class, null);
		Optional<MergeRequest> mergeRequest = mergeRequestIndex.getMergeRequest(identifier);
		// An unknown identifier returns null, documented as 204, before any further index is
		// opened.
		if (mergeRequest.isEmpty()) {
			return null;
		}
		VotingRecordIndex votingRecordIndex = openProjectIndex(VotingRecordIndex.class, null);
		MergeRequestDeltaIndex mergeRequestDeltaIndex = openProjectIndex(MergeRequestDeltaIndex.class, null);
		// Unlike the list endpoint, only this one review state is read. Users are then resolved
		// from the merge request held inside the extended object.
		ExtendedMergeRequest extendedMr = createExtendedMergeRequest(votingRecordIndex, mergeRequestDeltaIndex, mergeRequest.get(), getAgenticReviewState(identifier));
		MergeRequestUserResolution resolution = resolveMergeRequestUsers(extendedMr.getMergeRequest());

		return new UserResolvedMergeRequest(extendedMr, resolution);
	}

	private MergeRequestUserResolution resolveMergeRequestUsers(MergeRequest mergeRequest) throws StorageException {
		// A new alias lookup is created from global storage on each call and wrapped in the
		// resolver that resolves the merge request's users.
		MelnevoUserAliasResolver resolver = new MelnevoUserAliasResolver(
				UserAliasLookup.createInstance(getGlobalStorageSystem()));

		return resolver.resolveAllMergeRequestUsers(mergeRequest);
	}

	/** Deletes content of the index, except for the last poll timestamps. */
	@DELETE
	@Hidden
	@Path("clear-index-without-polling-timestamps")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@TestOnly
	public void clearMergeRequestIndexWithoutResettingPollingTimestamps() throws StorageException {
		MergeRequestIndex mergeRequestIndex = openProjectIndex(MergeRequestIndex.class, null);
		mergeRequestIndex.clearIndexExceptLastPollTimestamp();
	}

	private static ExtendedMergeRequest createExtendedMergeRequest(
			VotingRecordIndex votingRecordIndex,
			MergeRequestDeltaIndex mergeRequestDeltaIndex,
			MergeRequest mergeRequest,
			@Nullable MergeRequestAiReviewState agenticReviewState) throws StorageException {
		// findingCounts is null when no delta is stored. This reads the delta without the commit
		// check in getValidDelta, so counts can appear for a merge request whose delta endpoint
		// returns null.
		MergeRequestFindingCount findingCounts = mergeRequestDeltaIndex.getDelta(mergeRequest.identifier).map(
				MergeRequestDeltaIndex.MergeRequestDelta::findingCounts).orElse(null);
		Long lastAgenticReviewTimestamp = null;
		EAiReviewState reviewState = null;
		// Without a review state, both the timestamp and the state stay null. The state is
		// evaluated at the current time, so the same stored review state can map to a different
		// EAiReviewState on a later request.
		if (agenticReviewState != null) {
			lastAgenticReviewTimestamp = agenticReviewState.lastReviewStartTimestamp();
			reviewState = agenticReviewState.stateAt(DateTimeUtils.millisNow());
		}
		// The voting record attached is the newest one for the merge request's source branch,
		// looked up by branch rather than by merge request identifier.
		return new ExtendedMergeRequest(mergeRequest,
				votingRecordIndex.getNewestRecordForBranch(mergeRequest.getSourceBranch()),
				findingCounts,
				lastAgenticReviewTimestamp, reviewState);
	}

	private Map<MergeRequestIdentifier, MergeRequestAiReviewState> getAgenticReviewStates()
			throws StorageException {
		// A project without the AI review index gets an empty map instead of an attempt to open
		// the index, so every merge request in the list simply has no review data.
		if (!getProjectStorageSystem().hasIndex(AiMergeRequestReviewIndex.class)) {
			return Map.of();
		}
		return openProjectIndex(AiMergeRequestReviewIndex.class, null).getLastReviewStatesIndex();
	}

	private @Nullable MergeRequestAiReviewState getAgenticReviewState(MergeRequestIdentifier id)
			throws StorageException {
		// Same guard for the single-request path; null here means no review data.
		if (!getProjectStorageSystem().hasIndex(AiMergeRequestReviewIndex.class)) {
			return null;
		}
		return openProjectIndex(AiMergeRequestReviewIndex.class, null).getLastReviewState(id).orElse(null);
	}

	private static Optional<MergeRequestDeltaIndex.MergeRequestDelta> getValidDelta(
			MergeRequestDeltaIndex mergeRequestDeltaIndex,
			CommitDescriptorIndex commitDescriptorIndex,
			MergeRequestIdentifier identifier) throws StorageException {
		Optional<MergeRequestDeltaIndex.MergeRequestDelta> delta = mergeRequestDeltaIndex.getDelta(identifier);

		// A delta counts as valid only if the commit of its finding churn list is still known to
		// the commit descriptor index. The short-circuit keeps get() from being called on an empty
		// Optional.
		if (delta.isEmpty() || commitDescriptorIndex.getCommit(delta.get().findingChurnList().getCommit()) == null) {
			return Optional.empty();
		} else {
			return delta;
		}
	}
}
