package com.melnevo.index.merge_request;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.merge_request.voting.PostponedVotingIndex;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;
import com.melnevo.index.user.UserRecentMergeRequestsIndex;

/**
 * Brings the stored state of one merge request up to date with the platform: stores open and merged merge requests,
 * removes deleted and closed ones, keeps the source branches of merge requests from other repositories and the users'
 * recent merge requests up to date.
 *
 * @param <M> the platform's merge request type
 * @param <B> the platform's build job type
 */
public class MergeRequestProcessor<M, B> {

	private static final Logger LOGGER = LogManager.getLogger();

	private final MergeRequestProvider<M, B> provider;

	private final MergeRequestIndex mergeRequestIndex;

	/** {@code null} unless the merge request is known to come from another repository. */
	private final @Nullable CrossRepositoryMergeRequestSourceBranchesIndex crossRepositorySourceBranchesIndex;

	private final PostponedVotingIndex postponedVotingIndex;

	private final UserRecentMergeRequestsIndex userRecentMergeRequestsIndex;

	/** Constructor. */
	public MergeRequestProcessor(MergeRequestProvider<M, B> provider, MergeRequestIndex mergeRequestIndex,
			@Nullable CrossRepositoryMergeRequestSourceBranchesIndex crossRepositorySourceBranchesIndex,
			PostponedVotingIndex postponedVotingIndex, UserRecentMergeRequestsIndex userRecentMergeRequestsIndex) {
		this.provider = provider;
		this.mergeRequestIndex = mergeRequestIndex;
		this.crossRepositorySourceBranchesIndex = crossRepositorySourceBranchesIndex;
		this.postponedVotingIndex = postponedVotingIndex;
		this.userRecentMergeRequestsIndex = userRecentMergeRequestsIndex;
	}

	/** Fetches the merge request from the platform and processes it. */
	public ProcessMergeRequestResult processMergeRequest(MergeRequestIdentifier identifier)
			throws StorageException, ServiceCallException {
		return processMergeRequest(identifier, provider.getPlatformMergeRequest(identifier.id()));
	}

	/**
	 * Processes the given state of the merge request, {@code null} if the platform does not know it anymore. The
	 * result's merge request is {@code null} if the merge request was deleted or is not supported.
	 */
	public ProcessMergeRequestResult processMergeRequest(MergeRequestIdentifier identifier,
			@Nullable M platformMergeRequest) throws StorageException, ServiceCallException {
		if (platformMergeRequest == null || !provider.isMergeRequestSupported(platformMergeRequest)) {
			LOGGER.debug("Merge request {} was deleted or is not supported, removing it.", identifier);
			removeMergeRequest(identifier);
			return new ProcessMergeRequestResult(null, null, new MergeRequestComparisonResult(true, false), false);
		}

		MergeRequest mergeRequest = provider.convertToMergeRequest(platformMergeRequest);
		Optional<CrossRepositoryMergeRequestSourceBranch> crossRepositorySourceBranch = provider
				.getCrossRepositorySourceBranch(platformMergeRequest);
		if (mergeRequest.shouldBeRemovedFromIndex()) {
			LOGGER.debug("Merge request {} is neither open nor merged, removing it.", identifier);
			removeMergeRequest(identifier);
			if (crossRepositorySourceBranch.isPresent() && crossRepositorySourceBranchesIndex != null) {
				crossRepositorySourceBranchesIndex.storeInactive(crossRepositorySourceBranch.get());
			}
			return new ProcessMergeRequestResult(mergeRequest, crossRepositorySourceBranch.orElse(null),
					new MergeRequestComparisonResult(true, false), false);
		}

		boolean crossRepositorySourceBranchWasUpdated = false;
		if (crossRepositorySourceBranch.isPresent() && crossRepositorySourceBranchesIndex != null) {
			crossRepositorySourceBranchWasUpdated = crossRepositorySourceBranchesIndex
					.updateActive(crossRepositorySourceBranch.get());
		}
		MergeRequestComparisonResult comparisonResult = mergeRequestIndex.reAssociateMergeRequest(mergeRequest);
		// also when the synchronizer stored this state before
		registerUsers(mergeRequest);
		return new ProcessMergeRequestResult(mergeRequest, crossRepositorySourceBranch.orElse(null), comparisonResult,
				crossRepositorySourceBranchWasUpdated);
	}

	/** Records the merge request as recent merge request of its author, assignees and reviewers. */
	private void registerUsers(MergeRequest mergeRequest) throws StorageException {
		long timestamp = mergeRequest.updatedAt != null ? mergeRequest.updatedAt : System.currentTimeMillis();
		List<MergeRequestUser> users = new ArrayList<>();
		users.add(mergeRequest.author);
		users.addAll(mergeRequest.assignees);
		users.addAll(mergeRequest.reviewers);
		for (MergeRequestUser user : users) {
			userRecentMergeRequestsIndex.registerMergeRequest(user, mergeRequest.identifier, timestamp);
		}
	}

	/** Removes the merge request from the merge request, recent merge request and postponed vote indexes. */
	private void removeMergeRequest(MergeRequestIdentifier identifier) throws StorageException {
		mergeRequestIndex.removeMergeRequest(identifier);
		userRecentMergeRequestsIndex.removeMergeRequest(identifier);
		postponedVotingIndex.removePostponedVote(identifier);
	}

	/**
	 * The outcome of comparing a merge request with its stored state.
	 *
	 * @param mergeRequestUpdated      whether the merge request differs from the stored one (or none was stored)
	 * @param mergeRequestNeedsNewVote whether a change calls for a new vote
	 */
	public record MergeRequestComparisonResult(boolean mergeRequestUpdated, boolean mergeRequestNeedsNewVote) {
	}

	/**
	 * The outcome of processing a merge request.
	 *
	 * @param updatedMergeRequest                   the current merge request, {@code null} if it was deleted
	 * @param crossRepositorySourceBranch           its source branch if it comes from another repository
	 * @param mergeRequestComparisonResult          the comparison with the stored state
	 * @param crossRepositorySourceBranchWasUpdated whether the stored source branch from another repository changed
	 */
	public record ProcessMergeRequestResult(@Nullable MergeRequest updatedMergeRequest,
			@Nullable CrossRepositoryMergeRequestSourceBranch crossRepositorySourceBranch,
			MergeRequestComparisonResult mergeRequestComparisonResult, boolean crossRepositorySourceBranchWasUpdated) {
	}
}
