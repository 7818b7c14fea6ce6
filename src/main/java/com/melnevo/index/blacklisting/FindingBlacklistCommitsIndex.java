/*
 * Records, for each finding ID, the set of commits that changed its blacklist info, stored
 * serialized in a compressed index. addCommit extends these sets under a lock. A branch-timestamp
 * rollback drops every commit newer than its branch's rollback point.
 */
package com.melnevo.index.blacklisting;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IBranchTimestampRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stores which commits have modified the {@link FindingBlacklistInfo} given the key finding ID.
 */
@Index(name = "finding-blacklist-commits", options = EStorageOption.COMPRESSED)
public class FindingBlacklistCommitsIndex implements IProjectIndex, IBranchTimestampRollbackableIndex {

	/**
	 * Lock name for runLocked. It serializes concurrent addCommit calls so that their
	 * read-modify-write steps cannot drop each other's commits.
	 */
	private static final String LOCK_SUFFIX = "update";

	private final ValueIndex<HashSet<CommitDescriptor>> delegate;
	
	public FindingBlacklistCommitsIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}
	
	public Set<CommitDescriptor> getCommits(String findingId) throws StorageException {
		Set<CommitDescriptor> result = delegate.getValue(findingId);
		// An unknown finding ID yields an empty set rather than null.
		if (result == null) {
			return Collections.emptySet();
		}
		return result;
	}

	/**
	 * Adds one commit to every given finding. Because the value is a set, adding a commit twice
	 * leaves it unchanged.
	 */
	void addCommit(Collection<String> findingIds, CommitDescriptor commit) throws StorageException {
		delegate.runLocked(LOCK_SUFFIX, () -> {
			for (String findingId : findingIds) {
				HashSet<CommitDescriptor> newCommits =
						Optional.ofNullable(delegate.<HashSet<CommitDescriptor>>getValue(findingId))
								.orElseGet(HashSet::new);

				newCommits.add(commit);
				delegate.setValue(findingId, newCommits);
			}
		});
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		List<String> findingIds = delegate.getAllKeys();
		for (String findingId : findingIds) {
			HashSet<CommitDescriptor> commits = delegate.getValue(findingId, true);

			// Branches absent from the map default to Long.MAX_VALUE, so their commits are kept.
			// For example, with {main: 100}, a main commit at 150 is removed, one at 100 is kept,
			// and any commit on another branch is kept.
			boolean modified = commits.removeIf(commit -> timestampByBranch
					.getOrDefault(commit.getBranchName(), Long.MAX_VALUE) < commit.getTimestamp()
			);

			// A set is written back only if something was removed, and it stays stored even when
			// it becomes empty.
			if (modified) {
				delegate.setValue(findingId, commits);
			}
		}
	}
}
