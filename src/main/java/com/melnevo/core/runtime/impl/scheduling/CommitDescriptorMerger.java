package com.melnevo.core.runtime.impl.scheduling;

import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.runtime.impl.CommitChildrenIndex;
import com.melnevo.core.utils.CommitDescriptorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Helper class that manages the merging of commit descriptors when new ones are added to the existing branch commit
 * lists.
 */
public class CommitDescriptorMerger {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Lower bound of the merge window: parents at least this far older than a commit fall within
	 * the window (see isInMergeWindow), closer ones are kept as they are.
	 */
	static final int PARENT_COMMIT_MERGE_MIN_OFFSET = 10;
	/** Max offset from parent to merge that will be automatically merged into one commit by the scheduler. */
	public static final int PARENT_COMMIT_MERGE_MAX_OFFSET = 500;

	private final CommitDescriptorIndex commitDescriptorIndex;
	private final CommitChildrenIndex commitChildrenIndex;
	private final SchedulingHelper schedulingHelper;

	public CommitDescriptorMerger(CommitDescriptorIndex commitDescriptorIndex,
								  CommitChildrenIndex commitChildrenIndex, SchedulingHelper schedulingHelper) {
		this.commitDescriptorIndex = commitDescriptorIndex;
		this.commitChildrenIndex = commitChildrenIndex;
		this.schedulingHelper = schedulingHelper;
	}

	/**
	 * Stores the given commit descriptor in the branch commit list, merging with an existing commit if necessary, and
	 * checking for rollbacks.
	 *
	 * @param commitsNeedParentAdjustmentForPreviouslyForkedCommits If true, then edge-cases that can be caused by
	 *                                                              recently adjusted parents will be checked.
	 */
	public void storeCommit(ParentedCommitDescriptor commit,
							boolean commitsNeedParentAdjustmentForPreviouslyForkedCommits) throws StorageException {
		List<ParentedCommitDescriptor> existingCommits =
				commitDescriptorIndex.getCommitsForBranch(commit.getBranchName());
		// The branch list is kept sorted, so binary search either finds a commit with the same
		// descriptor or yields the encoded insertion point.
		int index = Collections.binarySearch(existingCommits, commit);
		if (index >= 0) {
			// A commit already stored at this branch and timestamp is not inserted again; only its
			// parent list may grow.
			handlePotentialCommitMerge(commit, existingCommits.get(index));
			return;
		} else {
			// Decodes the insertion point from binarySearch. For example, -3 means index 2, so two
			// existing commits are older.
			index = -index - 1;
			if (index == 0) {
				// No existing commit before timestamp, so no adjustments will be needed, but we need to adjust the
				// parents
				// of the new commit in order to not break the commit tree
				commit = adjustParents(commit, commitDescriptorIndex, false);
			} else {
				// If there is one before the added timestamp, update the commit descriptors of this commit and the
				// commit after it to now have this "older" commit as parent
				commit = adjustParent(commit, existingCommits.get(index - 1), commitDescriptorIndex);
				// The first parent was just set to the predecessor on this branch, so only the
				// remaining merge parents are moved forward.
				commit = adjustParents(commit, commitDescriptorIndex, true);
			}
		}
		// Insert before re-parenting the successor, because the successor's new first parent is
		// this commit.
		commitDescriptorIndex.insertCommit(commit);
		// When the new commit lands at the end there is no successor, so only the new commit
		// itself is registered as a child.
		if (index < existingCommits.size()) {
			// If there is a new commit in-between two existing ones, we have to change the parent commit of the commit
			// after this
			ParentedCommitDescriptor adjustedCommit = adjustParent(
					existingCommits.get(index), commit, commitDescriptorIndex);
			commitDescriptorIndex.insertCommit(adjustedCommit);
			commitChildrenIndex.insertAsChildForParents(commit);
			commitChildrenIndex.insertAsChildForParents(adjustedCommit);
		} else {
			commitChildrenIndex.insertAsChildForParents(commit);
		}

		checkForMergeRollback(commit, commitDescriptorIndex);

		if (commitsNeedParentAdjustmentForPreviouslyForkedCommits) {
			// Runs after the merge check, on the commit as stored with its adjusted parents.
			checkForExternalUploadAdjustmentRollback(commit, commitDescriptorIndex);
		}
	}

	/**
	 * Detects an edge-case that can be caused by the re-adjusting of parent commits: parents of the given commit on
	 * the same branch that are newer than the guessed corresponding code commit and that have children on other
	 * branches need to be re-integrated into the commit tree. For these, a rollback is scheduled.
	 */
	private void checkForExternalUploadAdjustmentRollback(ParentedCommitDescriptor commit,
														  CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		Optional<ParentedCommitDescriptor> possibleCodeCommit =
				CommitDescriptorUtils.guessCorrespondingCodeCommit(commit, commitDescriptorIndex);
		if (possibleCodeCommit.isEmpty()) {
			return;
		}
		// For example, a commit at 10000 ignores code commits older than 9500.
		if (possibleCodeCommit.get().getTimestamp() < (commit.getTimestamp() - PARENT_COMMIT_MERGE_MAX_OFFSET)) {
			// Only code commits at most PARENT_COMMIT_MERGE_MAX_OFFSET before this commit are relevant
			return;
		}
		List<ParentedCommitDescriptor> parentsThatMightNeedAdjustment = new ArrayList<>();
		Deque<CommitDescriptor> parentsToCheck = new LinkedList<>(commit.getParentCommits());
		while (!parentsToCheck.isEmpty()) {
			CommitDescriptor currentCommit = parentsToCheck.pop();
			// Only parents newer than the guessed code commit are followed. Older ones end this
			// part of the walk.
			if (possibleCodeCommit.get().getTimestamp() < currentCommit.getTimestamp()) {
				// Parents on other branches are not expanded, so the walk stays on this commit's
				// own branch.
				if (currentCommit.isOnSameBranchAs(commit)) {
					ParentedCommitDescriptor parentedCurrentCommit =
							commitDescriptorIndex.getCommit(currentCommit);
					parentsThatMightNeedAdjustment.add(parentedCurrentCommit);
					parentsToCheck.addAll(parentedCurrentCommit.getParentCommits());
				}
			}
		}
		List<CommitDescriptor> rollbackRequiredCommits = new ArrayList<>();
		for (ParentedCommitDescriptor parentedCommitDescriptor : parentsThatMightNeedAdjustment) {
			// A child on another branch points at this parent and was attached before the
			// adjustment.
			boolean hasAdjustableChildrenFromOtherBranches =
					commitChildrenIndex.getChildCommits(
											   parentedCommitDescriptor)
									   .stream()
									   .anyMatch(Predicate.not(parentedCommitDescriptor::isOnSameBranchAs));
			if (hasAdjustableChildrenFromOtherBranches) {
				rollbackRequiredCommits.add(parentedCommitDescriptor);
			}
		}
		if (!rollbackRequiredCommits.isEmpty()) {
			String rollbackReason =
					"Detected external upload that needs to be re-integrated into the commit tree structure " + commit;
			RollbackRequestedCommitDescriptor schedulingCommit =
					new RollbackRequestedCommitDescriptor(CollectionUtils.map(rollbackRequiredCommits,
							descriptor -> new CommitDescriptor(descriptor.getBranchName(),
									descriptor.getTimestamp() - 1)), rollbackReason);
			schedulingHelper.scheduleRollback(schedulingCommit, rollbackReason, schedulingCommit.getRollbackId());
		}
	}

	private void handlePotentialCommitMerge(ParentedCommitDescriptor commit,
											ParentedCommitDescriptor existingCommit) throws StorageException {
		List<CommitDescriptor> existingCommitParents = existingCommit.getParentCommits();
		// Merging keeps the existing parent order, so the equality check below detects only real
		// changes.
		List<CommitDescriptor> commitParents = mergeParents(existingCommitParents, commit.getParentCommits());
		// Only store the commit again if merging changed its parents
		if (!commitParents.equals(existingCommitParents)) {
			ParentedCommitDescriptor parentedCommitDescriptor = new ParentedCommitDescriptor(commit, commitParents);
			commitDescriptorIndex.insertCommit(parentedCommitDescriptor);
			commitChildrenIndex.insertAsChildForParents(parentedCommitDescriptor);
		}
	}

	/**
	 * Merges the given missing parent commits into the existing parents. This is done by first adding all existing
	 * commits, substituting the missing commits, if applicable (e.g. if a more recent parent on the same branch is
	 * provided), and finally adding all commits that could not be matched to an existing parent.
	 */
	static List<CommitDescriptor> mergeParents(List<CommitDescriptor> existingCommitParents,
											   List<CommitDescriptor> parentCommits) {
		// Existing parents keep their positions, and each incoming parent either replaces one of
		// them or is appended.
		List<CommitDescriptor> mergedCommits = new ArrayList<>(existingCommitParents);
		for (CommitDescriptor parentCommit : parentCommits) {
			boolean wasMergedWithExisting = false;
			for (int i = 0; i < existingCommitParents.size(); ++i) {
				CommitDescriptor existingCommitParent = existingCommitParents.get(i);
				// At most one existing parent per branch is replaced (the first match); the later
				// of the two descriptors wins.
				if (existingCommitParent.isOnSameBranchAs(parentCommit)) {
					mergedCommits.set(i, CommitDescriptor.max(existingCommitParent, parentCommit));
					wasMergedWithExisting = true;
					break;
				}
			}
			if (!wasMergedWithExisting) {
				mergedCommits.add(parentCommit);
			}
		}
		return mergedCommits;
	}

	/**
	 * Adjusts the parents of the given commit to the latest commit on the respective parent branch that lies between
	 * {@value #PARENT_COMMIT_MERGE_MIN_OFFSET} and {@value #PARENT_COMMIT_MERGE_MAX_OFFSET} after the original parent
	 * and before the given commit.
	 *
	 * @param onlyMergeParents
	 *            if true, the first parent is kept as is and only the other parents are adjusted
	 */
	private static ParentedCommitDescriptor adjustParents(ParentedCommitDescriptor commit,
														  CommitDescriptorIndex commitDescriptorIndex,
														  boolean onlyMergeParents) throws StorageException,
			AssertionError {
		int parentsToKeep = 0;
		if (onlyMergeParents) {
			parentsToKeep = 1;
		}
		List<CommitDescriptor> parentCommits = commit.getParentCommits();
		// Nothing to adjust. The same instance is returned unchanged, including when the commit
		// has no parents.
		if (parentCommits.size() <= parentsToKeep) {
			return commit;
		}

		List<CommitDescriptor> newParents = new ArrayList<>();
		for (int i = 0; i < parentsToKeep; i++) {
			newParents.add(parentCommits.get(i));
		}
		for (int i = parentsToKeep; i < parentCommits.size(); i++) {
			CommitDescriptor oldParent = parentCommits.get(i);
			newParents.add(determineAdjustedParent(commit, oldParent, commitDescriptorIndex));
		}
		return new ParentedCommitDescriptor(commit, newParents);
	}

	private static CommitDescriptor determineAdjustedParent(ParentedCommitDescriptor commit,
															CommitDescriptor parentCommit,
															CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		// Candidate range runs from parent+10 to min(commit-1, parent+500). For example, a parent
		// at 1000 and a commit at 1200 give the range 1010..1199.
		long minMergeTimestamp = parentCommit.getTimestamp() + PARENT_COMMIT_MERGE_MIN_OFFSET;
		long maxMergeTimestamp =
				Math.min(commit.getTimestamp() - 1, parentCommit.getTimestamp() + PARENT_COMMIT_MERGE_MAX_OFFSET);
		// An empty window, for example when the commit is less than 11 ms after the parent, leaves
		// the parent as is.
		if (maxMergeTimestamp < minMergeTimestamp) {
			return parentCommit;
		}
		List<CommitDescriptor> potentialNewParents =
				commitDescriptorIndex.getAllCommitsOnBranchBetweenInclusive(
						new CommitDescriptor(parentCommit.getBranchName(), minMergeTimestamp),
						new CommitDescriptor(parentCommit.getBranchName(), maxMergeTimestamp));
		if (potentialNewParents.isEmpty()) {
			return parentCommit;
		} else {
			// Chooses the newest commit in the window so that the child sees the latest state of
			// that branch.
			return Collections.max(potentialNewParents);
		}
	}

	private static ParentedCommitDescriptor adjustParent(ParentedCommitDescriptor adjustee,
														 ParentedCommitDescriptor newParent,
														 CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		List<CommitDescriptor> newParents = new ArrayList<>();
		// The new parent always becomes the first parent of the adjustee.
		newParents.add(newParent);
		// preserve first parent commit as previous state of adjustee if not already contained in other parents
		if (adjustee.getFirstParentCommit() != null
				&& !isTransitivelyReachable(adjustee.getFirstParentCommit(), newParent, commitDescriptorIndex)) {
			newParents.add(adjustee.getFirstParentCommit());
		}
		// Other parents on the new parent's branch are dropped, because the new first parent
		// supersedes them.
		newParents.addAll(CollectionUtils.filter(adjustee.getOtherParentCommits(),
				Predicate.not(newParent::isOnSameBranchAs)));
		return new ParentedCommitDescriptor(adjustee, newParents);
	}

	private static boolean isTransitivelyReachable(CommitDescriptor searchTarget, CommitDescriptor searchStart,
												   CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		// The search follows first parents only, and stops once it is older than the target, since
		// the target cannot appear further back.
		while (searchTarget.getTimestamp() <= searchStart.getTimestamp()) {
			if (searchTarget.equals(searchStart)) {
				return true;
			}
			// Precondition: every descriptor reached on the first-parent chain must be present in
			// the index.
			searchStart = commitDescriptorIndex.getCommit(searchStart).getFirstParentCommit();
			if (searchStart == null) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Checks whether the given commit may have been created due to a merge of an external upload, and performs a
	 * rollback if necessary.
	 */
	private void checkForMergeRollback(ParentedCommitDescriptor commit, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		// Root commits have no first parent to compare against, so no merge check applies.
		if (commit.getFirstParentCommit() == null) {
			return; // no parent, so nothing can be checked
		}
		long timestampOffset = commit.getTimestamp() - commit.getFirstParentCommit().getTimestamp();
		if (!isInMergeWindow(timestampOffset)) {
			return;
		}
		List<ParentedCommitDescriptor> rollbackParents = findOtherCommitsWithIdenticalParent(commit,
				commitDescriptorIndex);
		if (rollbackParents.isEmpty()) {
			return;
		}

		String rollbackReason =
				"Performing rollback, caused by " + commit + ", to " + rollbackParents + " in project '" +
						schedulingHelper.getInternalProjectId() + " (" +
						schedulingHelper.loadPublicProjectId() + ")'. Caused by possible merge of external uploads.";
		LOGGER.warn(rollbackReason);
		RollbackRequestedCommitDescriptor schedulingCommit =
				new RollbackRequestedCommitDescriptor(
						CollectionUtils.map(rollbackParents, CommitDescriptor::cloneWithDecrementedTimestamp),
						rollbackReason);
		schedulingHelper.scheduleRollback(schedulingCommit, rollbackReason, schedulingCommit.getRollbackId());
	}

	/** Checks whether the given timestamp difference to the parent lies in the merge window. */
	public static boolean isInMergeWindow(long timestampOffset) {
		return (timestampOffset >= CommitDescriptorMerger.PARENT_COMMIT_MERGE_MIN_OFFSET &&
				timestampOffset <= CommitDescriptorMerger.PARENT_COMMIT_MERGE_MAX_OFFSET);
	}

	/**
	 * Returns the {@link ParentedCommitDescriptor}s of all commits that are not on the same branch as the given commit,
	 * that are newer than the given commit, and that have the first parent of the given commit as a parent.
	 */
	private static List<ParentedCommitDescriptor> findOtherCommitsWithIdenticalParent(ParentedCommitDescriptor commit,
																					  CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		// Scans every commit of the project, so the cost grows with the size of the project.
		return CollectionUtils.filter(commitDescriptorIndex.getAllCommits(),
				descriptor -> hasIdenticalParent(commit, descriptor));
	}

	private static boolean hasIdenticalParent(ParentedCommitDescriptor commit, ParentedCommitDescriptor otherCommit) {
		// Only strictly newer commits count, so the commit itself and older siblings never trigger
		// a rollback.
		return !commit.isOnSameBranchAs(otherCommit) && commit.getTimestamp() < otherCommit.getTimestamp() &&
				otherCommit.getParentCommits().contains(commit.getFirstParentCommit());
	}
}
