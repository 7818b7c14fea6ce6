package com.melnevo.index.repository;

import java.util.HashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;

import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTreeNode;

/**
 * Decides, while the ancestors of a commit are explored (see {@link MergeAncestorExplorer}), whether a commit belongs
 * to the explored history: it does if it lies on the initial branch (the branch of the first commit asked about) or
 * if a merge commit accepted before recorded its revision as merged. Version control systems that merge only parts of
 * a branch (e.g. Subversion's merge tracking) report the merged revisions of a merge commit; the filter is stateful
 * and used for one exploration only.
 */
public abstract class MergedRevisionsFilter {

	/** The commit tree used to look up the revisions of commits; without one only the initial branch counts. */
	private final @Nullable BranchRenamingCommitTreeFacade commitTree;

	/** The branch of the first commit passed to {@link #isContainedInMergeOrOnInitialBranch}. */
	private @Nullable String initialBranch;

	/** The revisions recorded as merged by the accepted merge commits. */
	private final Set<String> mergedRevisions = new HashSet<>();

	/** Constructor. */
	protected MergedRevisionsFilter(@Nullable BranchRenamingCommitTreeFacade commitTree) {
		this.commitTree = commitTree;
	}

	/**
	 * Returns whether the given commit lies on the initial branch or was merged by a merge commit accepted before.
	 * Accepted merge commits contribute their merged revisions to later decisions.
	 */
	public boolean isContainedInMergeOrOnInitialBranch(ParentedCommitDescriptor commit) throws RepositoryException {
		if (initialBranch == null) {
			initialBranch = commit.getBranchName();
		}
		ICommitTreeNode node = null;
		if (commitTree != null) {
			node = commitTree.getNodeByBranchAndAdjustedTimestamp(commit.getBranchName(), commit.getTimestamp());
		}
		if (node == null) {
			return initialBranch.equals(commit.getBranchName());
		}
		boolean contained = initialBranch.equals(commit.getBranchName())
				|| mergedRevisions.contains(getRevisionFromCommitTreeRevision(node.getRevision()));
		if (contained && commit.isMergeCommit()) {
			mergedRevisions.addAll(getMergedRevisionsForMergeCommit(
					new CommitTreeNode(node.getRevision(), node.getOriginalTimestamp(), node.getOriginalTimestamp())));
		}
		return contained;
	}

	/** Returns the revisions merged by the given merge commit. */
	protected abstract Set<String> getMergedRevisionsForMergeCommit(ICommitTreeNode mergeCommit)
			throws RepositoryException;

	/** Returns the revision as reported by {@link #getMergedRevisionsForMergeCommit} for a commit tree revision. */
	protected abstract String getRevisionFromCommitTreeRevision(CommitTreeRevision commitTreeRevision);
}
