/*
 * Persists the mapping from a revision string and connector id to a resolved CommitDescriptor. The
 * store is split into one partition per revision string, and inside a partition the connector id
 * is the key. Each method builds a fresh SimpleCrudIndex over that revision's partition through
 * the shared factory, and commits are serialized in the compact branch-and-timestamp form. A
 * rollback clears the entire store, so every cached resolution must be resolved again afterwards.
 */
package com.melnevo.index.repository;

import com.melnevo.core.index.ICommitDescriptorSerializer;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SequencedSet;
import java.util.UUID;
import java.util.function.Function;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.rollback.ICommitRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.jspecify.annotations.NullMarked;

/**
 * Caches information about the mapping from user revision names to {@link CommitDescriptor}s to speed up repeated
 * lookups of the same revisions.
 */
@Index(name = "revision-resolver-cache", valueClasses = { CommitDescriptor.class })
@NullMarked
public class RevisionResolverCacheIndex implements IProjectIndex, ICommitRollbackableIndex {

	private final IStore baseStore;
	// Maps a revision string to a CRUD index over that revision's partition of the store. Keys are
	// connector ids, and values are commits encoded by the compact branch/timestamp serializer.
	private final Function<String, SimpleCrudIndex<String, CommitDescriptor>> delegateFactory;

	public RevisionResolverCacheIndex(IStore store) {
		baseStore = store;
		// The revision is used as the partition name, so entries for different revisions never
		// share a key space.
		delegateFactory = revision -> new SimpleCrudIndex<>(new DelegatingPartitionStore(store, revision),
				ISerializer.forString(), ICommitDescriptorSerializer.BranchTimestamp.COMPACT);
	}

	/** Stores information about the given resolved revision. */
	public void storeCommit(String revision, String connectorId, CommitDescriptor resolved) throws StorageException {
		Objects.requireNonNull(revision, "revision");
		Objects.requireNonNull(connectorId, "connectorId");
		Objects.requireNonNull(resolved, "resolved");
		delegateFactory.apply(revision).put(connectorId, resolved);
	}

	public Optional<CommitDescriptor> getCommit(String revision, String connectorId) throws StorageException {
		Objects.requireNonNull(revision, "revision");
		Objects.requireNonNull(connectorId, "connectorId");
		return delegateFactory.apply(revision).get(connectorId);
	}

	// Returns every cached connector id for this revision together with its commit.
	// RevisionResolver treats anything other than exactly one entry as unresolved.
	public Map<String, CommitDescriptor> getCommits(String revision) throws StorageException {
		Objects.requireNonNull(revision, "revision");
		return delegateFactory.apply(revision).getEntries().toMap();
	}

	// Clearing all entries is enough here because every entry can be rebuilt by asking the VCS
	// again on the next resolution.
	@Override
	public void performRollback(SequencedSet<CommitDescriptor> oldHead, UUID rollbackId) throws StorageException {
		// We remove the whole store, regardless of which commits are rolled back.
		StorageUtils.clearStore(baseStore);
	}
}
