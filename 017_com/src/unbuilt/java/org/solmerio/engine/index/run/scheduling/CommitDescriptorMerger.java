package org.solmerio.engine.index.run.scheduling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Manages the logic to merge external commit descriptors, including the
 * handling of inconsistent parents (wrt to their timestamps).
 */
public class CommitDescriptorMerger {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The minimum offset for the parent commit to be considered for merging. */
	static final int PARENT_COMMIT_MERGE_MIN_OFFSET = 10;

	/** The maximum offset for the parent commit to be considered for merging. */
	static final int PARENT_COMMIT_MERGE_MAX_OFFSET = 100;

	/** The project for which the commits are merged. */
	private final String project;

	/** The index used to store the commit descriptors. */
	private final CommitDescriptorIndex commitDescriptorIndex;

	/** The helper used to schedule jobs. */
	private final SchedulingHelper schedulingHelper;

	/** Constructor. */
	public CommitDescriptorMerger(String project, CommitDescriptorIndex commitDescriptorIndex,
			SchedulingHelper schedulingHelper) {
		this.project = project;
		this.commitDescriptorIndex = commitDescriptorIndex;
		this.schedulingHelper = schedulingHelper;
	}

	/**
	 * Ensures that the {@link ParentedCommitDescriptor} corresponding with
	 * the commit descriptor is stored in the index.
	 *
	 * <p>
	 * This method performs the following steps:
	 * <ol>
	 * <li>Performs an early return if the commit info is already persisted.</li>
	 * <li>Finds the insert position of the commit info within the commits of
	 * its branch.</li>
	 * <li>Performs predecessor and parent adjustment, if necessary.</li>
	 * <li>Inserts the new commit info into the index.</li>
	 * <li>Adjusts the successor, if necessary.</li>
	 * <li>Schedules a rollback if a possible merge of external uploads is
	 * identified.</li>
	 * </ol>
	 * </p>
	 */
	public void storeCommit(ParentedCommitDescriptor commit) throws StorageException {
		List<ParentedCommitDescriptor> existingCommits = commitDescriptorIndex
				.getCommitsForBranch(commit.getBranchName());
		// A binary search assumes the branch's commits are sorted in the commit descriptor's
		// natural order.
		int index = Collections.binarySearch(existingCommits, commit);
		if (index >= 0) {
			// Due to commits being "immutable", we don't need to keep them
			// up-to-date in the database if there are no changes---except
			// potentially for the merge commits, but the parents are only
			// inserted when they are unknown.
			return;
		}
		// This converts the search result into the insertion point. A result of -3 means the
		// commit belongs at position 2.
		index = -index - 1;

		// At the front of the branch there is no predecessor, so all parents, including the first,
		// may be moved.
		if (index == 0) {
			commit = adjustParents(commit, commitDescriptorIndex, false);
		} else {
			// The predecessor on the same branch becomes the first parent, so only merge parents
			// are moved afterwards.
			commit = adjustParent(commit, existingCommits.get(index - 1), commitDescriptorIndex);
			commit = adjustParents(commit, commitDescriptorIndex, true);
		}
		commitDescriptorIndex.insertCommit(commit);

		// Adjust successor parent if necessary (this is the index position
		// that we had searched earlier, so we don't have to search again)
		if (index < existingCommits.size()) {
			// The commit that now follows the new one is rewritten so that it points back to the
			// inserted commit.
			commitDescriptorIndex.insertCommit(adjustParent(existingCommits.get(index), commit, commitDescriptorIndex));
		}
		checkForMergeRollback(commit, commitDescriptorIndex);
	}

	/**
	 * Adjusts the parent commits to be younger than the given commit. This
	 * is necessary for imported commits, which could be younger than the
	 * current commit.
	 *
	 * @param onlyMergeParents
	 *            {@code true} if the first parent is not relevant in this
	 *            adjustment.
	 */
	private static ParentedCommitDescriptor adjustParents(ParentedCommitDescriptor commit,
			CommitDescriptorIndex commitDescriptorIndex, boolean onlyMergeParents)
			throws StorageException, AssertionError {
		int parentsToKeep = 0;
		if (onlyMergeParents) {
			parentsToKeep = 1;
		}

		List<CommitDescriptor> parentCommits = commit.getParentCommits();
		if (parentCommits.size() <= parentsToKeep) {
			return commit;
		}

		List<CommitDescriptor> newParents = new ArrayList<>();
		for (int i = 0; i < parentsToKeep; i++) {
			newParents.add(parentCommits.get(i));
		}
		for (int i = parentsToKeep; i < parentCommits.size(); i++) {
			newParents.add(determineAdjustedParent(commit, parentCommits.get(i), commitDescriptorIndex));
		}

		return new ParentedCommitDescriptor(commit, newParents);
	}

	/**
	 * Determines the adjusted parent. This is the latest commit on the
	 * parent's branch within the merge window after the parent that is still
	 * older than the actual commit.
	 */
	private static CommitDescriptor determineAdjustedParent(ParentedCommitDescriptor commit,
			CommitDescriptor parentCommit, CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		long minMergeTimestamp = parentCommit.getTimestamp() + PARENT_COMMIT_MERGE_MIN_OFFSET;
		// The window runs from 10 to 100 after the parent and must still end before the commit
		// itself. A parent at 1000 and a commit at 1050 give a window of 1010 to 1049.
		long maxMergeTimestamp = Math.min(commit.getTimestamp() - 1, parentCommit.getTimestamp() + PARENT_COMMIT_MERGE_MAX_OFFSET);
		// If the commit comes less than 10 after the parent, the window is empty and the parent
		// stays.
		if (maxMergeTimestamp < minMergeTimestamp) {
			return parentCommit;
		}

		List<CommitDescriptor> potentialNewParents = commitDescriptorIndex
				.getAllCommitsOnBranchBetweenInclusive(new CommitDescriptor(parentCommit.getBranchName(), minMergeTimestamp),
						new CommitDescriptor(parentCommit.getBranchName(), maxMergeTimestamp));
		if (potentialNewParents.isEmpty()) {
			// Let's wait for the parent to show up.
			return parentCommit;
		}

		// The newest candidate in the window is chosen.
		return Collections.max(potentialNewParents);
	}

	/**
	 * Adjusts the {@code adjustee} such that {@code newParent} is a direct
	 * parent and is reachable by the first parent.
	 */
	private static ParentedCommitDescriptor adjustParent(ParentedCommitDescriptor adjustee,
			ParentedCommitDescriptor newParent, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		List<CommitDescriptor> newParents = new ArrayList<>();
		newParents.add(newParent);
		// First parent may have been directly or transitively merged
		if (adjustee.getFirstParentCommit() != null
				&& !isTransitivelyReachable(adjustee.getFirstParentCommit(), newParent, commitDescriptorIndex)) {
			newParents.add(adjustee.getFirstParentCommit());
		}
		// Other parents on the new parent's branch are dropped because that branch is now reached
		// through the first parent.
		newParents.addAll(CollectionUtils.filter(adjustee.getOtherParentCommits(),
				parent -> !parent.getBranchName().equals(newParent.getBranchName())));

		return new ParentedCommitDescriptor(adjustee, newParents);
	}

	/**
	 * Determines whether a target commit can be reached from the source based
	 * on its first parent and their time stamps. This works under the
	 * assumption that the time stamps have already been adjusted such that
	 * they generally reflect a correct graph structure.
	 */
	private static boolean isTransitivelyReachable(CommitDescriptor searchTarget, CommitDescriptor searchStart,
			CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		// Walking first parents only goes back in time, so the search stops once it passes the
		// target's timestamp.
		while (searchTarget.getTimestamp() <= searchStart.getTimestamp()) {
			if (searchTarget.equals(searchStart)) {
				return true;
			}
			// This relies on every first parent on the walk being stored in the index.
			searchStart = commitDescriptorIndex.getCommit(searchStart).getFirstParentCommit();
			if (searchStart == null) {
				// No parent commit, search target is not reachable
				return false;
			}
		}
		return false;
	}

	/**
	 * Checks whether the given commit lies in the merge window relative to its
	 * first parent, and schedules a rollback of all commits on other branches
	 * with the same parent commit.
	 * <p>
	 * Due to the fact that {@link ParentedCommitDescriptor}s are
	 * provided from an external source, they may not provide merges in a
	 * synchronized way, i.e. with non-zero offsets.
	 * </p>
	 */
	private void checkForMergeRollback(ParentedCommitDescriptor commit, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		if (commit.getFirstParentCommit() == null) {
			return;
		}
		long timestampOffset = commit.getTimestamp() - commit.getFirstParentCommit().getTimestamp();
		if (!isInMergeWindow(timestampOffset)) {
			return;
		}

		List<ParentedCommitDescriptor> rollbackParents = findOtherCommitsWithIdenticalParent(commit, commitDescriptorIndex);
		if (rollbackParents.isEmpty()) {
			return;
		}

		String rollbackReason = "Performing rollback, caused by " + commit + ", to " + rollbackParents + " in project '" + project
				+ "'. Caused by possible merge of external uploads.";
		LOGGER.warn(rollbackReason);
		RollbackRequestedCommitDescriptor schedulingCommit = new RollbackRequestedCommitDescriptor(
				CollectionUtils.map(rollbackParents, descriptor -> new CommitDescriptor(descriptor.getBranchName(), descriptor.getTimestamp() - 1)), rollbackReason);
		schedulingHelper
				.scheduleJob(new JobDescriptor(project, RollbackTrigger.class, schedulingCommit, true, rollbackReason));
	}

	/** Returns whether the timestamp offset is in the merge window. */
	public static boolean isInMergeWindow(long timestampOffset) {
		return timestampOffset >= PARENT_COMMIT_MERGE_MIN_OFFSET && timestampOffset <= PARENT_COMMIT_MERGE_MAX_OFFSET;
	}

	/**
	 * Returns the later commits on other branches that have the first parent
	 * of the given commit as a parent.
	 */
	private static List<ParentedCommitDescriptor> findOtherCommitsWithIdenticalParent(
			ParentedCommitDescriptor commit, CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		return CollectionUtils.filter(commitDescriptorIndex.getAllCommits(),
				descriptor -> hasIdenticalParent(commit, descriptor));
	}

	/** Returns whether the two commit descriptors have identical parents. */
	private static boolean hasIdenticalParent(ParentedCommitDescriptor commit,
			ParentedCommitDescriptor otherCommit) {
		// Only strictly later commits on other branches are matched, and their parents are checked
		// by equality with this commit's first parent.
		return !commit.getBranchName().equals(otherCommit.getBranchName())
				&& commit.getTimestamp() < otherCommit.getTimestamp()
				&& otherCommit.getParentCommits().contains(commit.getFirstParentCommit());
	}
}
