package com.melnevo.index.precommit;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import org.solmerio.engine.index.repository.PreCommitUtils;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.compare.ComparableUtils;
import org.jspecify.annotations.NullMarked;

/**
 * Deletes stale pre-commit branches, to enforce the age limit and the per-user branch capacity limit.
 */
@NullMarked
public class DeleteStalePreCommitBranchesTrigger extends ChangeRetrieverAnalysisStep {

	/** How often to run the trigger. */
	public static final Duration SCHEDULING_INTERVAL = Duration.ofDays(1);

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ActivePreCommitRequestsIndex activeRequestsIndex;

	@Override
	protected final Collection<IPostTriggerAction.RequestRollback> executeChangeRetriever() throws Exception {

		// The limits come from the server option; its age is in days and the branch count applies
		// per user.
		PreCommitLimitsOption preCommitLimits = ServerOptionRegistry.getInstance()
				.getServerOption("precommit.limit.options", PreCommitLimitsOption.class, serverOptionIndex);
		Set<CommitDescriptor> rollbackBaseCommits =
				getRollbackBaseCommits(preCommitLimits.maxCommitAge, preCommitLimits.maxUserBranches);
		// Nothing stale means no rollback is requested.
		if (rollbackBaseCommits.isEmpty()) {
			return CollectionUtils.emptyList();
		} else {
			List<RollbackRequest> rollbackRequests = new ArrayList<>();
			for (CommitDescriptor rollbackBaseCommit : rollbackBaseCommits) {
				// Requests are removed before the rollback is returned, so the branch no longer
				// counts as active afterwards.
				activeRequestsIndex.deleteRequestsForBranch(rollbackBaseCommit.getBranchName());
				// Rolling back inclusively from the branch root removes every commit of that
				// branch.
				rollbackRequests.add(RollbackRequest.builder()
						.withRollbackCommit(rollbackBaseCommit, RollbackRequest.ERollbackInclusiveness.INCLUSIVE)
						.withReason("Scheduled due to pre-commit cleanup.")
						.neverPostpone()
						.build());
			}
			return rollbackRequests.stream().map(IPostTriggerAction.RequestRollback::new).toList();
		}
	}

	/**
	 * @param maxUserBranches The maximum number of pre-commit branches with commits (their roots) to keep.
	 * @param maxCommitAge    The maximum number of days to keep pre-commit branches (based on their head's timestamps)
	 * @return The set of roots of all pre-commit branches to delete.
	 */
	private Set<CommitDescriptor> getRollbackBaseCommits(int maxCommitAge, int maxUserBranches)
			throws StorageException {
		// In terms of rollbacking, we only need to care about which branches to keep or delete.

		// The root (oldest) and head (newest) commit of every pre-commit branch
		Map<String, Pair<CommitDescriptor, CommitDescriptor>> preCommitBranchesWithRootAndHead =
				activeRequestsIndex.getPreCommitCommits().stream()
						.collect(Collectors.toMap(
								CommitDescriptor::getBranchName,
								c -> new Pair<>(c, c),
								(p1, p2) -> new Pair<>(ComparableUtils.min(p1.getFirst(), p2.getFirst()),
										ComparableUtils.max(p1.getSecond(), p2.getSecond()))));

		// Group the branch heads by the user owning the pre-commit branch
		Map<String, Set<CommitDescriptor>> preCommitBranchHeadsPerUser = preCommitBranchesWithRootAndHead.values().stream()
				.map(ImmutablePair::getSecond)
				.collect(Collectors.groupingBy(PreCommitUtils::extractUserName, Collectors.toSet()));

		// Compute branches to delete for each user, and then use their roots
		Set<String> branchesToDelete = new HashSet<>();
		// Limits apply per user, so one user's many branches never evict another user's.
		for (Set<CommitDescriptor> preCommitBranchHeadsForUser : preCommitBranchHeadsPerUser.values()) {
			branchesToDelete.addAll(getBranchesToDeleteForUser(preCommitBranchHeadsForUser, maxCommitAge, maxUserBranches));
		}

		// Each name to delete came from this map, so the lookup always finds its root and head
		// pair.
		return branchesToDelete.stream()
				.map(preCommitBranchesWithRootAndHead::get)
				.map(Pair::getFirst)
				.collect(Collectors.toSet());
	}

	/**
	 * A branch is deleted if its head is older than the deadline, or if it falls outside the
	 * newest maxUserBranches of the remaining branches. For example, with five fresh heads and a
	 * limit of 3, the two oldest are deleted.
	 */
	private static Set<String> getBranchesToDeleteForUser(Set<CommitDescriptor> preCommitBranchHeads, int maxCommitAge, int maxUserBranches) {
		// Delete all branches whose head is more than $max-days-to-retain days in the past.
		Instant deadline = Instant.now().minus(Duration.ofDays(maxCommitAge));
		// A head exactly at the deadline is kept, since isBefore is strict.
		Set<CommitDescriptor> deadBranchHeads = preCommitBranchHeads.stream()
				.filter(branchHead -> Instant.ofEpochMilli(branchHead.getTimestamp()).isBefore(deadline))
				.collect(Collectors.toSet());

		// Of the remaining branches, keep only the $max-user-branches most recent ones and delete the rest.
		Set<CommitDescriptor> activeBranchHeads = CollectionUtils.differenceSet(preCommitBranchHeads, deadBranchHeads);
		// Newest heads come first, so the limit keeps the most recent branches; a limit of 0
		// deletes all remaining branches.
		Set<CommitDescriptor> mostActiveBranchHeads = activeBranchHeads.stream()
				.sorted(Comparator.reverseOrder())
				.limit(maxUserBranches)
				.collect(Collectors.toSet());

		Set<CommitDescriptor> leastActiveBranchHeads = CollectionUtils.differenceSet(activeBranchHeads, mostActiveBranchHeads);

		return CollectionUtils.unionSet(toBranchNames(deadBranchHeads), toBranchNames(leastActiveBranchHeads));
	}

	private static Set<String> toBranchNames(Set<CommitDescriptor> branchHeads) {
		return branchHeads.stream()
				.map(CommitDescriptor::getBranchName)
				.collect(Collectors.toSet());
	}
}
