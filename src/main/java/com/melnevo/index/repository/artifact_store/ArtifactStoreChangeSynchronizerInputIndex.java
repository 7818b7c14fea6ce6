package com.melnevo.index.repository.artifact_store;

import com.melnevo.index.external.input.external_storage.ExternalStorageDeletionMarker;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.KeysOnlyIndex;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.SimpleCrudIndex.ESingletonKey;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NonNull;

/**
 * Index used to exchange information between a repository-supporting external data with a
 * {@link IChangeSynchronizerAddOn}.
 */
@Index(name = ArtifactStoreChangeSynchronizerInputIndex.PLACEHOLDER, options = EStorageOption.NO_ROLLBACK)
public class ArtifactStoreChangeSynchronizerInputIndex implements IProjectIndexWithDynamicName {

	/** @see IProjectIndexWithDynamicName */
	public static final String PLACEHOLDER = "artifact-store-synchronizer-input-placeholder";

	/**
	 * Set through setName after construction; null until then.
	 */
	private String name;

	/** Stores all keys (e. g. partitions) for which the repository connection should process incrementally. */
	private final KeysOnlyIndex<String> keysToSynchronizeIncrementallyDelegate;

	/** Indicates whether a full synchronization is forced. */
	private final SimpleCrudIndex<ESingletonKey, Boolean> forceFullSynchronizationDelegate;

	/** Stores all deletion markers. */
	private final KeysOnlyIndex<ExternalStorageDeletionMarker> deletionMarkersDelegate;

	/**
	 * Each delegate gets its own partition of the store, so keys, flag and markers are kept apart.
	 */
	public ArtifactStoreChangeSynchronizerInputIndex(IStore store) {
		keysToSynchronizeIncrementallyDelegate =
				KeysOnlyIndex.forString(new DelegatingPartitionStore(store, "keys-to-synchronize-incrementally"));
		forceFullSynchronizationDelegate =
				SimpleCrudIndex.forSingleKey(new DelegatingPartitionStore(store, "force-full-synchronization"),
						ISerializer.forBoolean());
		// Markers are stored as serialized keys, so two equal markers are stored once.
		deletionMarkersDelegate =
				KeysOnlyIndex.of(new DelegatingPartitionStore(store, "deletion-markers"),
						ISerializer.forSerializable());
	}

	public  static @NonNull String createIndexName(String connectorId) {
		return IProjectIndexWithDynamicName
				.createIndexName(connectorId, PLACEHOLDER);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String indexName) {
		name = indexName;
	}

	/**
	 * Adds keys for which the repository connection should process incrementally.
	 */
	public void addKeysToSynchronizeIncrementally(Collection<String> keys) throws StorageException {
		keysToSynchronizeIncrementallyDelegate.runLocked("",
				() -> keysToSynchronizeIncrementallyDelegate.storeKeys(keys));
	}

	/**
	 * Returns all the keys for which the connection should process incrementally.
	 */
	public Set<String> getKeysToSynchronizeIncrementally() throws StorageException {
		// Read under the same empty-string lock used by add and remove, then turned into a set.
		return CollectionUtils
				.asSet(keysToSynchronizeIncrementallyDelegate.computeLocked("",
						keysToSynchronizeIncrementallyDelegate::listKeys));
	}

	/**
	 * Removes the given keys as candidates for incremental synchronization.
	 */
	public void removeKeysToSynchronizeIncrementally(Collection<String> deletedKeys) throws StorageException {
		keysToSynchronizeIncrementallyDelegate.runLocked("",
				() -> keysToSynchronizeIncrementallyDelegate.removeKeys(deletedKeys));
	}

	/**
	 * Forces that the next synchronization is a full synchronization.
	 */
	public void forceFullSynchronization() throws StorageException {
		forceFullSynchronizationDelegate.put(ESingletonKey.INSTANCE, true);
	}

	/**
	 * Resets the {@link ArtifactStoreChangeSynchronizerInputIndex#forceFullSynchronizationDelegate} flag.
	 */
	/* package */
	void clearForceFullSynchronization() throws StorageException {
		forceFullSynchronizationDelegate.put(ESingletonKey.INSTANCE, false);
	}

	/**
	 * Returns whether a full synchronization has been requested via {@link #forceFullSynchronization()}.
	 */
	public boolean isFullSynchronizationForced() throws StorageException {
		// A missing flag reads as false, so a fresh index never forces a full synchronization.
		return forceFullSynchronizationDelegate.get(ESingletonKey.INSTANCE).orElse(false);
	}
	
	/**
	 * Adds a deletion marker.
	 */
	public void addDeletionMarker(ExternalStorageDeletionMarker deletionMarker) throws StorageException {
		// Unlike the incremental keys, marker access takes no lock.
		deletionMarkersDelegate.storeKey(deletionMarker);
	}

	/**
	 * List all deletion markers.
	 */
	public List<ExternalStorageDeletionMarker> getDeletionMarkers() throws StorageException {
		return deletionMarkersDelegate.listKeys();
	}

	/**
	 * Removes deletion markers with a timestamp older than the given value.
	 */
	/* package */
	void removeDeletionMarkersBefore(long olderThanTimestamp) throws StorageException {
		// The comparison is strict: a marker whose timestamp equals the boundary is kept. With
		// boundary 1000, a marker at 999 is removed and one at 1000 stays.
		List<ExternalStorageDeletionMarker> markersToDelete = deletionMarkersDelegate.listKeys().stream()
				.filter(marker -> marker.deletionTimestamp() < olderThanTimestamp)
				.toList();
		deletionMarkersDelegate.removeKeys(markersToDelete);
	}
}
