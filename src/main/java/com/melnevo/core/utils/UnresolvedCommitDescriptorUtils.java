package com.melnevo.core.utils;

import com.melnevo.core.index.CommitDescriptorIndex;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Parses commits as given in requests ({@code [branch:](timestamp|HEAD)[pN][e]}, see {@link UnresolvedCommitDescriptor})
 * and resolves them against the commits of a project: a missing branch means the default branch, HEAD the latest
 * commit of the branch, and {@code pN} the N-th first parent.
 */
public final class UnresolvedCommitDescriptorUtils {

	/** The pattern of commits in requests. */
	public static final Pattern SERVICE_COMMIT_PATTERN = UnresolvedCommitDescriptor.COMMIT_DESCRIPTOR_STRING_PATTERN;

	/** The maximal number of branches followed back to their fork origin. */
	private static final int MAX_FORK_DEPTH = 1000;

	private UnresolvedCommitDescriptorUtils() {
		// static only
	}

	/**
	 * Parses the commit of a request. A missing commit ({@code null}, a parameter the request leaves out) stays
	 * {@code null}, so services can tell it from a given one (most read it as the head of the default branch); a blank
	 * commit means the head of the default branch.
	 *
	 * @throws IllegalArgumentException
	 *             if the commit has the wrong format.
	 */
	public static @Nullable UnresolvedCommitDescriptor parseCommit(@Nullable String commit) {
		if (commit == null) {
			return null;
		}
		if (commit.isBlank()) {
			return UnresolvedCommitDescriptor.DEFAULT_HEAD;
		}
		return UnresolvedCommitDescriptor.getInstance(commit.strip());
	}

	/** Parses the commit of a request and resolves it (see {@link #resolve(UnresolvedCommitDescriptor, IFactory)}). */
	public static CommitDescriptor parseAndResolveCommit(@Nullable String commit,
			IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory) throws StorageException {
		return resolve(parseCommit(commit), commitDescriptorIndexFactory);
	}

	/**
	 * Resolves the commit: a missing branch becomes the default branch, HEAD the latest commit of the branch (or HEAD
	 * if the branch has no commit yet) and a parent index the respective first parent. Other timestamps are kept, so
	 * the result may lie between commits. A {@code null} commit is the head of the default branch.
	 */
	public static CommitDescriptor resolve(@Nullable UnresolvedCommitDescriptor commit,
			IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory) throws StorageException {
		UnresolvedCommitDescriptor unresolved = commit == null ? UnresolvedCommitDescriptor.DEFAULT_HEAD : commit;
		CommitDescriptorIndex index = commitDescriptorIndexFactory.create();
		String branch = resolveBranch(unresolved, index);
		long timestamp = unresolved.getTimestamp();
		if (unresolved.getParentIndex() > 0) {
			CommitDescriptor exact = findCommitAtOrBefore(new CommitDescriptor(branch, timestamp), index)
					.orElseThrow(() -> unresolvable(unresolved));
			return walkFirstParents(exact, unresolved.getParentIndex(), index, unresolved);
		}
		if (timestamp == Long.MAX_VALUE) {
			return index.getLatestCommitForBranch(branch).<CommitDescriptor> map(CommitDescriptor::new)
					.orElse(new CommitDescriptor(branch, Long.MAX_VALUE));
		}
		return new CommitDescriptor(branch, timestamp);
	}

	/** Resolves the commit with the commit descriptor index of the given storage system. */
	public static CommitDescriptor resolve(@Nullable UnresolvedCommitDescriptor commit,
			SupplierWithException<? extends ProjectStorageSystem, StorageException> storageSystemSupplier)
			throws StorageException {
		return resolve(commit, () -> openCommitDescriptorIndex(storageSystemSupplier.get()));
	}

	/**
	 * Resolves the commit to an actual commit of the project: the latest commit at or before the timestamp on the
	 * branch (following the branch back to where it was forked), then the respective first parent.
	 *
	 * @throws UnresolvableCommitDescriptorException
	 *             if there is no such commit.
	 */
	public static CommitDescriptor resolveExact(@Nullable UnresolvedCommitDescriptor commit,
			ProjectStorageSystem storageSystem) throws StorageException {
		UnresolvedCommitDescriptor unresolved = commit == null ? UnresolvedCommitDescriptor.DEFAULT_HEAD : commit;
		CommitDescriptorIndex index = openCommitDescriptorIndex(storageSystem);
		String branch = resolveBranch(unresolved, index);
		CommitDescriptor exact = findCommitAtOrBefore(new CommitDescriptor(branch, unresolved.getTimestamp()), index)
				.orElseThrow(() -> unresolvable(unresolved));
		if (unresolved.getParentIndex() > 0) {
			return walkFirstParents(exact, unresolved.getParentIndex(), index, unresolved);
		}
		return exact;
	}

	/**
	 * Returns the timestamp of the baseline commit: {@link Long#MAX_VALUE} for the head (without parent index),
	 * otherwise the timestamp of the resolved commit.
	 */
	public static long resolveBaselineTimestamp(@Nullable UnresolvedCommitDescriptor baseline,
			ProjectStorageSystem storageSystem) throws StorageException {
		if (baseline == null || (baseline.getTimestamp() == Long.MAX_VALUE && baseline.getParentIndex() == 0)) {
			return Long.MAX_VALUE;
		}
		return resolve(baseline, () -> openCommitDescriptorIndex(storageSystem)).getTimestamp();
	}

	/**
	 * Returns the first parent of the commit (or, for a timestamp without commit, the latest commit before it), or
	 * null if there is none.
	 */
	public static @Nullable CommitDescriptor resolveParent(CommitDescriptor commit, CommitDescriptorIndex index)
			throws StorageException {
		ParentedCommitDescriptor parented = index.getCommit(commit);
		if (parented != null) {
			return parented.getFirstParentCommit();
		}
		return findCommitAtOrBefore(commit.cloneWithDecrementedTimestamp(), index).orElse(null);
	}

	/** Returns the latest commit at or before the given one, following the branch back to its fork origin. */
	private static Optional<CommitDescriptor> findCommitAtOrBefore(CommitDescriptor commit,
			CommitDescriptorIndex index) throws StorageException {
		CommitDescriptor current = commit;
		for (int depth = 0; depth < MAX_FORK_DEPTH; depth++) {
			Optional<CommitDescriptor> found = index.getFirstActualCommitBeforeOrAt(current, 0);
			if (found.isPresent()) {
				return found;
			}
			List<ParentedCommitDescriptor> branchCommits = index.getCommitsForBranch(current.getBranchName());
			if (branchCommits.isEmpty()) {
				return Optional.empty();
			}
			CommitDescriptor forkParent = branchCommits.get(0).getFirstParentCommit();
			if (forkParent == null || forkParent.isOnSameBranchAs(current)) {
				return Optional.empty();
			}
			current = new CommitDescriptor(forkParent.getBranchName(),
					Math.min(current.getTimestamp(), forkParent.getTimestamp()));
		}
		return Optional.empty();
	}

	/** Follows the given number of first parents. */
	private static CommitDescriptor walkFirstParents(CommitDescriptor start, int count, CommitDescriptorIndex index,
			UnresolvedCommitDescriptor unresolved) throws StorageException {
		CommitDescriptor current = start;
		for (int i = 0; i < count; i++) {
			ParentedCommitDescriptor parented = index.getCommit(current);
			if (parented == null || parented.getFirstParentCommit() == null) {
				throw unresolvable(unresolved);
			}
			current = parented.getFirstParentCommit();
		}
		return new CommitDescriptor(current);
	}

	/** Returns the branch of the commit (the default branch if none is given). */
	private static String resolveBranch(UnresolvedCommitDescriptor commit, CommitDescriptorIndex index)
			throws StorageException {
		if (commit.getBranchName() != null) {
			return commit.getBranchName();
		}
		return index.getDefaultBranchName();
	}

	/** Opens the commit descriptor index of the storage system. */
	private static CommitDescriptorIndex openCommitDescriptorIndex(ProjectStorageSystem storageSystem)
			throws StorageException {
		return storageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
	}

	/** Creates the exception for a commit that cannot be resolved. */
	private static UnresolvableCommitDescriptorException unresolvable(UnresolvedCommitDescriptor commit) {
		return new UnresolvableCommitDescriptorException("The commit " + commit + " does not exist in the project.");
	}
}
