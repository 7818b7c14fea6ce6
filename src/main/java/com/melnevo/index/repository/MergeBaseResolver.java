package com.melnevo.index.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.index.CommitDescriptorIndex;

/**
 * Computes the {@link MergeBaseInfo} of a source and a target commit (e.g. of a merge request) from the commit
 * history stored in the {@link CommitDescriptorIndex}.
 */
public final class MergeBaseResolver {

	private MergeBaseResolver() {
		// static utility
	}

	/**
	 * Computes the merge base of the source and the target commit: the newest commit that is an ancestor of both. A
	 * latest-on-branch commit stands for the newest stored commit of its branch. Returns an empty optional if the
	 * stored history holds no common ancestor.
	 *
	 * @throws CommitResolutionException
	 *             if the source or target commit is not contained in the stored history.
	 */
	public static Optional<MergeBaseInfo> computeMergeBaseInfo(CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException, CommitResolutionException {
		sourceCommit = resolveLatestOnBranch(sourceCommit, commitDescriptorIndex);
		targetCommit = resolveLatestOnBranch(targetCommit, commitDescriptorIndex);
		Map<CommitDescriptor, ParentedCommitDescriptor> parentedCommits = new HashMap<>();
		loadAncestors(List.of(sourceCommit, targetCommit), commitDescriptorIndex, parentedCommits);
		for (CommitDescriptor commit : List.of(sourceCommit, targetCommit)) {
			if (!parentedCommits.containsKey(commit)) {
				throw new CommitResolutionException("Commit " + commit + " could not be resolved in the history.");
			}
		}

		MergeAncestorExplorer explorer = MergeAncestorExplorer.getMergeAncestorExplorerWithAcceptAllFilters();
		Set<CommitDescriptor> targetAncestors;
		Set<CommitDescriptor> sourceAncestors;
		try {
			targetAncestors = explorer.exploreAncestorsOfTargetCommit(targetCommit, Collections.emptySet(),
					parentedCommits);
			sourceAncestors = explorer.exploreAncestorsOfSourceCommit(sourceCommit, targetAncestors,
					parentedCommits);
		} catch (RepositoryException e) {
			throw new CommitResolutionException("Exploring the ancestors of " + sourceCommit + " and "
					+ targetCommit + " failed: " + e.getMessage());
		}

		Optional<CommitDescriptor> mergeBase = sourceAncestors.stream().filter(targetAncestors::contains)
				.max(CommitDescriptor::compareTo);
		if (mergeBase.isEmpty()) {
			return Optional.empty();
		}

		List<ParentedCommitDescriptor> ancestorsOfSource = new ArrayList<>();
		for (CommitDescriptor commit : sourceAncestors) {
			if (!targetAncestors.contains(commit)) {
				ancestorsOfSource.add(parentedCommits.get(commit));
			}
		}

		CommitDescriptor branchPoint = null;
		ParentedCommitDescriptor oldestNonMergeAncestor = null;
		ParentedCommitDescriptor current = parentedCommits.get(sourceCommit);
		Set<CommitDescriptor> visited = new HashSet<>();
		while (current != null && visited.add(new CommitDescriptor(current))) {
			if (targetAncestors.contains(current)) {
				branchPoint = new CommitDescriptor(current);
				break;
			}
			if (!current.isMergeCommit()) {
				oldestNonMergeAncestor = current;
			}
			current = getFirstParent(current, parentedCommits);
		}
		return Optional.of(new MergeBaseInfo(mergeBase.get(), branchPoint, oldestNonMergeAncestor,
				ancestorsOfSource));
	}

	/** Returns the newest stored commit of the branch for a latest-on-branch commit, else the given commit. */
	private static CommitDescriptor resolveLatestOnBranch(CommitDescriptor commit,
			CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		return commit.isHead() ? commitDescriptorIndex.getFirstActualCommitBeforeOrAt(commit, 0).orElse(commit)
				: commit;
	}

	/** Returns the loaded first parent of the given commit or null if it has none. */
	private static @Nullable ParentedCommitDescriptor getFirstParent(ParentedCommitDescriptor commit,
			Map<CommitDescriptor, ParentedCommitDescriptor> parentedCommits) {
		CommitDescriptor firstParent = commit.getFirstParentCommit();
		if (firstParent == null) {
			return null;
		}
		return parentedCommits.get(firstParent);
	}

	/** Loads the given commits and all their stored ancestors into the map, one history level at a time. */
	private static void loadAncestors(Collection<CommitDescriptor> startCommits,
			CommitDescriptorIndex commitDescriptorIndex, Map<CommitDescriptor, ParentedCommitDescriptor> result)
			throws StorageException {
		List<CommitDescriptor> toLoad = new ArrayList<>(startCommits);
		Set<CommitDescriptor> requested = new HashSet<>(startCommits);
		while (!toLoad.isEmpty()) {
			List<ParentedCommitDescriptor> loaded = commitDescriptorIndex.getCommits(toLoad);
			toLoad = new ArrayList<>();
			for (ParentedCommitDescriptor commit : loaded) {
				if (commit == null) {
					continue;
				}
				result.put(new CommitDescriptor(commit), commit);
				for (CommitDescriptor parent : commit.getParentCommits()) {
					if (requested.add(parent)) {
						toLoad.add(parent);
					}
				}
			}
		}
	}
}
