package com.melnevo.core.runtime.impl.rollback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SequencedSet;
import java.util.TreeSet;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.util.IndexUtils;
import com.melnevo.core.committree.CommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;

/**
 * What a rollback removes: per branch the cut-off timestamp (all data of the branch newer than it is removed) and the
 * known commits that are removed. The cut-offs start with the rollback commits of the request and are lowered until
 * the remaining state is consistent, i.e. no kept commit has a removed parent.
 */
public final class RollbackData {

	/** The cut-off timestamp per branch name: commits of the branch newer than it are removed. */
	private final Map<String, Long> timestampByBranch;

	/** The known commits that are removed, in ascending order. */
	private final SequencedSet<CommitDescriptor> commits;

	private RollbackData(Map<String, Long> timestampByBranch, SequencedSet<CommitDescriptor> commits) {
		this.timestampByBranch = Collections.unmodifiableMap(timestampByBranch);
		this.commits = Collections.unmodifiableSequencedSet(commits);
	}

	/**
	 * Computes the data of the rollback that executes the given request in the given project. The known commits are
	 * those of the commit descriptor index and of all commit trees (with their parents, in adjusted time).
	 */
	public static RollbackData compute(RollbackRequest request, ProjectStorageSystem projectStorage)
			throws StorageException {
		Map<String, Long> timestampByBranch = new HashMap<>();
		boolean onlyPreCommitBranches = true;
		for (CommitDescriptor rollbackCommit : request.rollbackCommits()) {
			timestampByBranch.merge(rollbackCommit.getBranchName(), rollbackCommit.getTimestamp(), Math::min);
			onlyPreCommitBranches &= PreCommitUtils.isPrecommitBranch(rollbackCommit.getBranchName());
		}
		if (timestampByBranch.isEmpty()) {
			return new RollbackData(timestampByBranch, new TreeSet<>());
		}

		List<ParentedCommitDescriptor> allCommits = new ArrayList<>(
				projectStorage.openProjectIndex(CommitDescriptorIndex.class, null).getAllCommits());
		allCommits.addAll(extractCommitsFromCommitTrees(projectStorage));

		// pre-commit branches are rolled back only on their own branch, no other branch builds on them
		if (!onlyPreCommitBranches) {
			ensureConsistency(timestampByBranch, allCommits);
		}

		TreeSet<CommitDescriptor> removedCommits = new TreeSet<>();
		for (ParentedCommitDescriptor commit : allCommits) {
			if (shouldBeDeleted(commit, timestampByBranch)) {
				removedCommits.add(new CommitDescriptor(commit.getBranchName(), commit.getTimestamp()));
			}
		}
		return new RollbackData(timestampByBranch, removedCommits);
	}

	/** Returns the commits of all commit trees of the project, with their parents, in adjusted time. */
	private static List<ParentedCommitDescriptor> extractCommitsFromCommitTrees(ProjectStorageSystem projectStorage)
			throws StorageException {
		List<ParentedCommitDescriptor> commits = new ArrayList<>();
		IndexUtils.listCommitTrees(projectStorage, true).forEach((storeName, tree) -> {
			for (CommitTreeNode node : tree.getAllNodes()) {
				// nodes without adjusted timestamp were never scheduled; they only matter as parents
				if (node.getAdjustedTimestamp().isPresent()) {
					commits.add(new ParentedCommitDescriptor(toAdjustedCommit(node),
							CollectionUtils.map(node.getParents(), RollbackData::toAdjustedCommit)));
				}
			}
		});
		return commits;
	}

	/** Returns the commit of the node in adjusted time, or in original time if it has no adjusted timestamp. */
	private static CommitDescriptor toAdjustedCommit(CommitTreeNode node) {
		if (node.getAdjustedTimestamp().isPresent()) {
			return node.getAdjustedCommitDescriptor();
		}
		return new CommitDescriptor(node.getRevision().getBranchName(), node.getOriginalTimestamp());
	}

	/**
	 * Lowers the cut-offs until every kept commit has only kept parents: a kept commit with a removed parent is
	 * removed as well (its branch's cut-off becomes just below it). Cut-offs only decrease, so this terminates.
	 */
	private static void ensureConsistency(Map<String, Long> timestampByBranch,
			List<ParentedCommitDescriptor> allCommits) {
		allCommits.sort(CommitDescriptor::compareTo);
		boolean changed = true;
		while (changed) {
			changed = false;
			for (ParentedCommitDescriptor commit : allCommits) {
				if (!shouldBeDeleted(commit, timestampByBranch)
						&& anyShouldBeDeleted(commit.getParentCommits(), timestampByBranch)) {
					timestampByBranch.merge(commit.getBranchName(), commit.getTimestamp() - 1, Math::min);
					changed = true;
				}
			}
		}
	}

	private static boolean anyShouldBeDeleted(Collection<CommitDescriptor> commits,
			Map<String, Long> timestampByBranch) {
		return commits.stream().anyMatch(commit -> shouldBeDeleted(commit, timestampByBranch));
	}

	/**
	 * Returns whether the given commit is newer than the cut-off of its branch (commits at the cut-off and on
	 * branches without cut-off are kept).
	 */
	public static boolean shouldBeDeleted(CommitDescriptor commit, Map<String, Long> timestampByBranch) {
		Long cutOff = timestampByBranch.get(commit.getBranchName());
		return cutOff != null && commit.getTimestamp() > cutOff;
	}

	/** Returns whether the rollback removes no known commit. */
	public boolean isEmpty() {
		return commits.isEmpty();
	}

	/** Returns the cut-off timestamp per branch name (unmodifiable). */
	public Map<String, Long> getTimestampByBranch() {
		return timestampByBranch;
	}

	/** Returns the known commits that are removed, in ascending order (unmodifiable). */
	public SequencedSet<CommitDescriptor> getCommits() {
		return commits;
	}

	@Override
	public String toString() {
		return "RollbackData[timestampByBranch=" + timestampByBranch + ", commits=" + commits + "]";
	}
}
