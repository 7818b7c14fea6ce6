package org.solmerio.engine.index.run.progress;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import com.melnevo.core.runtime.impl.rollback.RollbackTrigger;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This index contains the analysis state per branch. It can be used by the
 * indexers to determine at which point in the history they should continue analysis
 * on a branch.
 */
@Index(name = BranchAnalysisStateIndex.INDEX_NAME)
public class BranchAnalysisStateIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "branch-analysis-state-index";

	/**
	 * In order to have a custom key to store the earliest rollback in the same store
	 * as the analysis states, a special key for this is introduced. In addition,
	 * this key string cannot be a valid branch name and therefore, it is safe to use
	 * it for the earliest rollback information.
	 */
	private static final String EARLIEST_ROLLBACK_BY_BRANCH = "###earliest-rollback-by-branch###";

	/**
	 * Shared by performRollback and updateBranchAnalysisStates, so their read-modify-write of
	 * branch states and of the earliest-rollback entry never interleaves.
	 */
	private static final String UPDATE_STATE_LOCK_NAME = "update-state";

	/**
	 * Constructor.
	 */
	public BranchAnalysisStateIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		// The states are read, changed and written back under one lock. This keeps the single
		// earliest-rollback entry consistent with the branch states.
		runLocked(UPDATE_STATE_LOCK_NAME, () -> {
			// Only branches that already have a stored state are visited. A requested branch with
			// no state gets no rollback state.
			BranchesAnalysisState branchesAnalysisState = getBranchesAnalysisState(timestampByBranch.keySet());
			HashMap<String, Long> earliestRollbacksByBranch = branchesAnalysisState.earliestRollbackByBranch;
			Map<String, AnalysisState> rollbackStatesByBranch = new HashMap<>();
			// performRollbackOnBranch changes earliestRollbacksByBranch in place. That map is
			// written back even when no branch state changes.
			branchesAnalysisState.analysisStateByBranch.forEach((branch, currentState) -> performRollbackOnBranch(
					timestampByBranch, earliestRollbacksByBranch, rollbackStatesByBranch, branch, currentState));
			setAnalysisStates(rollbackStatesByBranch, earliestRollbacksByBranch);
		});
	}

	/**
	 * Perform the rollback of analysis state on a single branch.
	 */
	private static void performRollbackOnBranch(Map<String, Long> timestampByBranch,
			HashMap<String, Long> earliestRollbacksByBranch, Map<String, AnalysisState> rollbackStatesByBranch,
			String branch, AnalysisState currentBranchState) {
		// Visited branches come from the keys of timestampByBranch, so this lookup finds a value.
		long rollbackToTimestamp = timestampByBranch.get(branch);
		// With no earlier rollback, Long.MAX_VALUE lets any requested timestamp pass the check
		// below.
		long existingRollbackTimestamp = earliestRollbacksByBranch.getOrDefault(branch, Long.MAX_VALUE);
		// A pending rollback to an earlier point already covers this one. For example, an existing
		// 100 and a requested 200 change nothing. Equal timestamps still proceed.
		if (existingRollbackTimestamp < rollbackToTimestamp) {
			return;
		}
		long currentBranchStateTimestamp = currentBranchState.getTimestamp();
		// The branch is already before the target, so there is nothing to undo. If it is rolling
		// back, its timestamp becomes the earliest rollback: state ROLLBACK at 50 with a request
		// for 80 records 50.
		if (currentBranchStateTimestamp < rollbackToTimestamp) {
			// only update the earliest rollback if it is a rollback state
			if (currentBranchState.getState() == EAnalysisState.ROLLBACK_ANALYSIS) {
				earliestRollbacksByBranch.put(branch, currentBranchStateTimestamp);
			}
			return;
		}
		// The branch restarts at the requested timestamp in rollback analysis.
		rollbackStatesByBranch.put(branch, new AnalysisState(rollbackToTimestamp, EAnalysisState.ROLLBACK_ANALYSIS));
		earliestRollbacksByBranch.put(branch, rollbackToTimestamp);
	}

	/** Returns the analysis state of the given branch. */
	public AnalysisState getAnalysisState(String branch) throws StorageException {
		// Callers treat a null result as meaning no state is stored for the branch.
		return StorageUtils.deserialize(store.getWithString(branch));
	}

	/**
	 * Whether the analysis of the commit's branch has reached the commit, i.e. the branch has an analysis state whose
	 * timestamp is not before the commit's.
	 */
	public boolean isCommitProcessed(UnresolvedCommitDescriptor commit) throws StorageException {
		AnalysisState analysisState = getAnalysisState(commit.getBranchName());
		return analysisState != null && analysisState.getTimestamp() >= commit.getTimestamp();
	}

	/**
	 * Returns the stored analysis state for each branch in the supplied list. In
	 * addition, adds the earliest rollback per branch info to the object.
	 */
	private BranchesAnalysisState getBranchesAnalysisState(Set<String> branches) throws StorageException {
		List<String> keys = new ArrayList<>(branches);
		// The earliest-rollback entry is appended last and fetched in the same bulk read. The loop
		// below stops before it.
		keys.add(EARLIEST_ROLLBACK_BY_BRANCH);
		List<byte[]> serializedAnalysisStates = store.getWithStrings(keys);
		Map<String, AnalysisState> analysisStatesByBranch = new HashMap<>();
		for (int i = 0; i < keys.size() - 1; i++) {
			AnalysisState analysisState = StorageUtils.deserialize(serializedAnalysisStates.get(i));
			if (analysisState != null) {
				analysisStatesByBranch.put(keys.get(i), analysisState);
			}
		}

		// A missing entry yields an empty map, because callers mutate and store it.
		@SuppressWarnings("unchecked")
		HashMap<String, Long> earliestRollbackByBranch = StorageUtils
				.deserialize(serializedAnalysisStates.get(serializedAnalysisStates.size() - 1));

		return new BranchesAnalysisState(analysisStatesByBranch,
				Optional.ofNullable(earliestRollbackByBranch).orElse(new HashMap<>()));
	}

	/**
	 * Cleans up the stored state for all finished commits and fixes the state of all
	 * preAnnounced commits.
	 * <p>
	 * This method uses locking to prevent concurrent state update and analysis.
	 *
	 * @return the changed branches with their previous analysis state (null if they had none)
	 */
	public Map<String, @Nullable EAnalysisState> updateBranchAnalysisStates(Set<String> branchesToUpdate,
			List<CommitDescriptor> finishedCommits,
			Set<CommitDescriptor> unfinishedCommits, List<CommitDescriptor> firstPreAnnouncedCommits,
			ScheduledJob completedJob) throws StorageException {
		// Commits of other branches must not influence the states of the branches being updated.
		unfinishedCommits = CollectionUtils.filterToSet(unfinishedCommits,
				commit -> branchesToUpdate.contains(commit.getBranchName()));
		firstPreAnnouncedCommits = CollectionUtils.filter(firstPreAnnouncedCommits,
				commit -> branchesToUpdate.contains(commit.getBranchName()));

		// This is computed in memory from the arguments only, so it stays outside the lock.
		Map<String, CommitDescriptor> earliestUnfinishedTimestampsByBranch = getEarliestUnfinishedTimestampsByBranch(
				unfinishedCommits, firstPreAnnouncedCommits);

		return computeLocked(UPDATE_STATE_LOCK_NAME, () -> {
			BranchesAnalysisState branchesAnalysisState = getBranchesAnalysisState(branchesToUpdate);
			Map<String, AnalysisState> newStates = new HashMap<>();
			// Each branch with an unfinished or pre-announced commit restarts at its earliest such
			// commit. Its state is derived from its previous state or from its first parent's
			// state.
			for (Map.Entry<String, CommitDescriptor> entry : earliestUnfinishedTimestampsByBranch.entrySet()) {
				CommitDescriptor commitDescriptor = entry.getValue();
				newStates.put(entry.getKey(), new AnalysisState(//
						commitDescriptor.getTimestamp(),
						getNextAnalysisState(branchesAnalysisState, commitDescriptor)));
			}

			// Branches with no unfinished commit become live at a finished commit's timestamp.
			// Nothing is marked live when the completed job came from a rollback trigger, so those
			// branches keep their rollback state.
			finishedCommits.forEach(commit -> {
				if (completedJob.getJob().getTriggerName().equals(RollbackTrigger.class.getName())) {
					return;
				}
				setToLiveAnalysisIfNoStateIsPresent(newStates, commit.getBranchName(), commit.getTimestamp());
			});

			// Entries equal to the stored state are dropped, so unchanged branches are not
			// rewritten. This depends on AnalysisState.equals.
			newStates.entrySet().removeIf(
					entry -> Objects.equals(branchesAnalysisState.analysisStateByBranch.get(entry.getKey()),
							entry.getValue()));

			// A changed branch that leaves rollback analysis loses its earliest-rollback marker.
			newStates.forEach((branchName, analysisState) -> {
				if (analysisState.getState() != EAnalysisState.ROLLBACK_ANALYSIS) {
					branchesAnalysisState.earliestRollbackByBranch.remove(branchName);
				}
			});

			setAnalysisStates(newStates, branchesAnalysisState.earliestRollbackByBranch);

			Map<String, @Nullable EAnalysisState> previousStates = new HashMap<>();
			newStates.keySet().forEach(branchName -> previousStates.put(branchName, Optional
					.ofNullable(branchesAnalysisState.analysisStateByBranch.get(branchName))
					.map(AnalysisState::getState).orElse(null)));
			return previousStates;
		});
	}

	private static void setToLiveAnalysisIfNoStateIsPresent(Map<String, AnalysisState> newStates, String branch,
			long timestamp) {
		if (!newStates.containsKey(branch)) {
			newStates.put(branch, new AnalysisState(timestamp, EAnalysisState.LIVE_ANALYSIS));
		}
	}

	/** Returns the next analysis state for the given commit descriptor. */
	private EAnalysisState getNextAnalysisState(BranchesAnalysisState branchesAnalysisState,
			CommitDescriptor commitDescriptor) throws StorageException {
		EAnalysisState oldState;
		if (branchesAnalysisState.analysisStateByBranch.containsKey(commitDescriptor.getBranchName())) {
			oldState = branchesAnalysisState.analysisStateByBranch.get(commitDescriptor.getBranchName()).getState();
			// A branch still in initial analysis inherits its first parent's state unless this is
			// its start commit.
			if (oldState == EAnalysisState.INITIAL_ANALYSIS && commitDescriptor instanceof ParentedCommitDescriptor
					&& !((ParentedCommitDescriptor) commitDescriptor).isStartCommit()) {
				// The branch is still in its initial state, so the parent's state is used.
				oldState = getParentsState(branchesAnalysisState, (ParentedCommitDescriptor) commitDescriptor);
			}
		} else {
			// Without stored state and without a parent, the branch starts in initial analysis.
			if (!(commitDescriptor instanceof ParentedCommitDescriptor)
					|| ((ParentedCommitDescriptor) commitDescriptor).isStartCommit()) {
				// no parent commit is available
				return EAnalysisState.INITIAL_ANALYSIS;
			}

			oldState = getParentsState(branchesAnalysisState, (ParentedCommitDescriptor) commitDescriptor);
		}
		// ROLLBACK stays ROLLBACK, LIVE or CATCHUP become CATCHUP, and INITIAL or HISTORY become
		// HISTORY.
		switch (oldState) {
		case ROLLBACK_ANALYSIS:
			return EAnalysisState.ROLLBACK_ANALYSIS;
		case LIVE_ANALYSIS:
		case CATCHUP_LIVE_ANALYSIS:
			return EAnalysisState.CATCHUP_LIVE_ANALYSIS;
		default:
			return EAnalysisState.HISTORY_ANALYSIS;
		}
	}

	@Nonnull
	private EAnalysisState getParentsState(BranchesAnalysisState branchesAnalysisState,
			ParentedCommitDescriptor parentCommit) throws StorageException {
		// The state loaded for this update is preferred. The store is read only when it lacks the
		// parent's branch, and INITIAL is returned when neither has it.
		AnalysisState potentialParentState = branchesAnalysisState.analysisStateByBranch
				.get(parentCommit.getFirstParentCommit().getBranchName());
		if (potentialParentState != null) {
			return potentialParentState.getState();
		}
		potentialParentState = getAnalysisState(parentCommit.getFirstParentCommit().getBranchName());
		if (potentialParentState != null) {
			// fall back to the stored state of the parent's branch
			return potentialParentState.getState();
		}
		return EAnalysisState.INITIAL_ANALYSIS;
	}

	/** Sets the candidate commit for an analysis state only if it is older. */
	private static void updateWithMinimumTimestamp(
			Map<String, CommitDescriptor> earliestUnfinishedCommitTimestampByBranch, CommitDescriptor commit) {
		// The smaller commit by compareTo wins. On a tie the first one seen stays, and unfinished
		// commits are offered before pre-announced ones.
		earliestUnfinishedCommitTimestampByBranch.compute(commit.getBranchName(), (key, value) -> {
			if (value == null) {
				return commit;
			}
			if (commit.compareTo(value) < 0) {
				return commit;
			}
			return value;
		});
	}

	/**
	 * Returns a map from branch name to the earliest unfinished commit on this branch.
	 */
	private static Map<String, CommitDescriptor> getEarliestUnfinishedTimestampsByBranch(
			Set<CommitDescriptor> unfinishedCommits, List<CommitDescriptor> preAnnouncedCommits) {

		Map<String, CommitDescriptor> earliestUnfinishedCommitTimestampByBranch = new HashMap<>();

		unfinishedCommits
				.forEach(commit -> updateWithMinimumTimestamp(earliestUnfinishedCommitTimestampByBranch, commit));

		preAnnouncedCommits
				.forEach(commit -> updateWithMinimumTimestamp(earliestUnfinishedCommitTimestampByBranch, commit));

		return earliestUnfinishedCommitTimestampByBranch;
	}

	/** Sets the analysis states and the earliest rollback per branch in bulk. */
	private void setAnalysisStates(Map<String, AnalysisState> newStates,
			HashMap<String, Long> earliestRollbackByBranch) throws StorageException {
		PairList<String, byte[]> updatedData = new PairList<>();
		for (Map.Entry<String, AnalysisState> entry : newStates.entrySet()) {
			updatedData.add(entry.getKey(), StorageUtils.serialize(entry.getValue()));
		}
		// The earliest-rollback map is always written, even when newStates is empty.
		updatedData.add(EARLIEST_ROLLBACK_BY_BRANCH, StorageUtils.serialize(earliestRollbackByBranch));

		store.putWithStrings(updatedData);
	}

	/** Manually write a specific analysis state for a commit */
	@VisibleForTesting
	public void setAnalysisStateForTesting(CommitDescriptor commit, EAnalysisState analysisState)
			throws StorageException {
		// Writes outside the update lock and leaves the earliest-rollback entry untouched.
		store.putWithString(commit.getBranchName(),
				StorageUtils.serialize(new AnalysisState(commit.getTimestamp(), analysisState)));
	}

	/** Stores the analysis states and the earliest rollbacks per branch. */
	private static class BranchesAnalysisState {
		private final Map<String, AnalysisState> analysisStateByBranch;
		/**
		 * Declared as HashMap because it is mutated in place and serialized back as a whole.
		 */
		private final HashMap<String, Long> earliestRollbackByBranch;

		private BranchesAnalysisState(Map<String, AnalysisState> analysisStateByBranch,
				HashMap<String, Long> earliestRollbackByBranch) {
			this.analysisStateByBranch = analysisStateByBranch;
			this.earliestRollbackByBranch = earliestRollbackByBranch;
		}
	}
}
