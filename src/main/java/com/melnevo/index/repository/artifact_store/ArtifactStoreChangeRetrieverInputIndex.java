package com.melnevo.index.repository.artifact_store;

import java.util.Collection;
import java.util.SequencedSet;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.KeysOnlyIndex;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.SimpleCrudIndex.ESingletonKey;
import org.solmerio.engine.persistence.rollback.ICommitRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.jspecify.annotations.NonNull;

/**
 * The placeholder is replaced per connector via createIndexName, so each connector gets its own
 * index instance.
 */
@Index(name = ArtifactStoreChangeRetrieverInputIndex.PLACEHOLDER)
public class ArtifactStoreChangeRetrieverInputIndex implements IProjectIndexWithDynamicName, ICommitRollbackableIndex {

	/** @see IProjectIndexWithDynamicName */
	public static final String PLACEHOLDER = "artifact-store-change-retriever-input-placeholder";

	/**
	 * Set through setName after construction; null until then.
	 */
	private String name;

	/** Stores paths of output archives that have been changed due to incremental processing. */
	private final KeysOnlyIndex<String> incrementallyChangedArchivePathsDelegate;

	/** Stores indexed revisions for which at least one archive was removed. */
	private final KeysOnlyIndex<String> revisionsWithRemovedArchivesDelegate;

	/** Stores whether a full commit tree expansion has been requested. */
	private final SimpleCrudIndex<SimpleCrudIndex.ESingletonKey, Boolean> forceFullCommitTreeExpansionDelegate;

	/**
	 * The three delegates live in separate partitions of the same store, so their keys never
	 * collide.
	 */
	public ArtifactStoreChangeRetrieverInputIndex(IStore store) {
		incrementallyChangedArchivePathsDelegate =
				KeysOnlyIndex.forString(new DelegatingPartitionStore(store, "changed-archive-paths"));
		revisionsWithRemovedArchivesDelegate =
				KeysOnlyIndex.forString(new DelegatingPartitionStore(store, "revisions-with-removed-archives"));
		forceFullCommitTreeExpansionDelegate =
				SimpleCrudIndex.forSingleKey(new DelegatingPartitionStore(store, "force-full-commit-tree-expansion"),
						ISerializer.forBoolean());
	}

	public static @NonNull String createIndexName(String connectorId) {
		return IProjectIndexWithDynamicName.createIndexName(connectorId, PLACEHOLDER);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String indexName) {
		name = indexName;
	}

	/** Marks the archives as being changed as a result of the incremental processing. */
	void addIncrementallyChangedArchivePaths(Collection<String> archivePaths)
			throws StorageException {
		storeKeysLocked(incrementallyChangedArchivePathsDelegate, archivePaths);
	}

	/** Returns all the archives that have been marked as changed due to incremental processing. */
	Collection<String> getIncrementallyChangedArchivePaths() throws StorageException {
		return listKeysLocked(incrementallyChangedArchivePathsDelegate);
	}

	/** Removes the given archives from the archives marked as changed due to incremental processing. */
	void removeIncrementallyChangedArchivePaths(Collection<String> archivePaths)
			throws StorageException {
		removeKeysLocked(incrementallyChangedArchivePathsDelegate, archivePaths);
	}

	/**
	 * Stores the indexed revisions of removed archives.
	 */
	public void addRevisionsWithRemovedArchives(Collection<String> indexRevisions) throws StorageException {
		storeKeysLocked(revisionsWithRemovedArchivesDelegate, indexRevisions);
	}

	/**
	 * Returns all indexed revisions of removed archives.
	 */
	Collection<String> getRevisionsWithRemovedArchives() throws StorageException {
		return listKeysLocked(revisionsWithRemovedArchivesDelegate);
	}

	/**
	 * Removes the given indexed revisions of removed archives.
	 */
	void removeRevisionsWithRemovedArchives(Collection<String> indexRevisions) throws StorageException {
		removeKeysLocked(revisionsWithRemovedArchivesDelegate, indexRevisions);
	}

	/**
	 * Forces that the next {@link ArtifactStoreChangeRetrieverBase#expandCommitTree(LockedCommitTreeAccess)} is performed
	 * on the basis of the full set of processed revisions.
	 */
	public void forceFullCommitTreeExpansion() throws StorageException {
		forceFullCommitTreeExpansionDelegate.put(ESingletonKey.INSTANCE, true);
	}

	/**
	 * Resets the {@link #forceFullCommitTreeExpansionDelegate} flag.
	 */
	void clearForceFullCommitTreeExpansion() throws StorageException {
		// Writes false rather than deleting the key; isFullCommitTreeExpansionForced treats both
		// the same.
		forceFullCommitTreeExpansionDelegate.put(ESingletonKey.INSTANCE, false);
	}

	/**
	 * Returns whether a full commit tree expansion has been requested via {@link #forceFullCommitTreeExpansion()}.
	 */
	boolean isFullCommitTreeExpansionForced() throws StorageException {
		// A flag that was never written reads as false, so a fresh index does not force a full
		// expansion.
		return forceFullCommitTreeExpansionDelegate.get(ESingletonKey.INSTANCE).orElse(false);
	}

	/**
	 * The rolled-back commits and rollback id are not used; any rollback sets the flag.
	 */
	@Override
	public void performRollback(SequencedSet<CommitDescriptor> commits, UUID rollbackId)
			throws StorageException {
		// After a rollback, the next commit tree expansion must be a full one.
		forceFullCommitTreeExpansion();
	}

	private static void storeKeysLocked(KeysOnlyIndex<String> keyIndex, Collection<String> keys)
			throws StorageException {
		// All key operations lock on the same empty-string key, so store, list and remove on one
		// delegate are serialized against each other.
		keyIndex.runLocked("", () -> keyIndex.storeKeys(keys));
	}

	private static Collection<String> listKeysLocked(KeysOnlyIndex<String> keyIndex)
			throws StorageException {
		// Listing under the same lock means a concurrent store or remove is either fully seen or
		// not at all.
		return keyIndex.computeLocked("", keyIndex::listKeys);
	}

	private static void removeKeysLocked(KeysOnlyIndex<String> keyIndex, Collection<String> deletedIncrementalBranches)
			throws StorageException {
		// Removing keys that are not stored is passed through to the index unchanged.
		keyIndex.runLocked("", () -> keyIndex.removeKeys(deletedIncrementalBranches));
	}
}
