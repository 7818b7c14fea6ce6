/*
 * Keeps a persistent map from full item path to item data, together with a running total of
 * content length, a running order-independent hash and the last synchronization timestamps, each
 * held in its own partition of one store. updateItems and removeItems run under a lock on the same
 * repository key and adjust the size and hash by subtracting what left and adding what arrived, so
 * the totals track the map without rescanning it. The synchronization type decides whether the map
 * is replaced, overwritten per path or only extended with unseen paths. Read methods fetch paths,
 * items, totals and timestamps directly, without taking that lock.
 */
package com.melnevo.index.repository.artifact_store;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.SimpleCrudIndex.ESingletonKey;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Holds the current state of the repository.
 */
@Index(name = ArtifactStoreRepositoryIndex.PLACEHOLDER, options = {EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK})
public class ArtifactStoreRepositoryIndex implements IProjectIndexWithDynamicName {

	// Used as the name in the @Index annotation and combined with a connector id in
	// createIndexName; the real per-instance name is supplied later through setName.
	public static final String PLACEHOLDER = "artifact-store-respository-index-placeholder";

	private String name;

	private final SimpleCrudIndex<String, ArtifactStoreItemData> repositoryDelegate;
	private final SimpleCrudIndex<ESingletonKey, Integer> hashDelegate;
	private final SimpleCrudIndex<ESingletonKey, Long> sizeDelegate;
	// Timestamps are keyed by enum ordinal and stored as epoch milliseconds, so sub-millisecond
	// precision is dropped and reordering the enum constants would remap stored entries.
	private final SimpleCrudIndex<ESynchronizationTimestampType, Instant> synchronizationTimestampDelegate;

	public ArtifactStoreRepositoryIndex(IStore store) {
		this.repositoryDelegate = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "repository"),
				ISerializer.forString(),
				ArtifactStoreItemData.SERIALIZER);
		this.hashDelegate = SimpleCrudIndex.forSingleKey(new DelegatingPartitionStore(store, "hash"), ISerializer.forInteger());
		this.sizeDelegate = SimpleCrudIndex.forSingleKey(new DelegatingPartitionStore(store, "size"), ISerializer.forLong());
		this.synchronizationTimestampDelegate = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "synchornization-timestamps"),
				ISerializer.forEnumOrdinal(ESynchronizationTimestampType.class),
				ISerializer.of(Instant::toEpochMilli, Instant::ofEpochMilli).andThen(ISerializer.forLong()));
	}

	/**
	 * Returns the name of the index.
	 */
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

	/**
	 * Updates the index with the given items according to the synchronization type. Returns the paths of all items
	 * that have been written to the index.
	 */
	public Collection<String> updateItems(Collection<ArtifactStoreItemData> items, EArtifactStoreSynchronizationType synchronizationType, Instant synchronizationTimestamp) throws StorageException {
		// The lock keeps the read-modify-write of size and hash from interleaving with removeItems
		// or another update.
		return repositoryDelegate.computeLocked("", () -> updateItemsLocked(items, synchronizationType, synchronizationTimestamp));
	}

	private UnmodifiableCollection<String> updateItemsLocked(Collection<ArtifactStoreItemData> items,
			EArtifactStoreSynchronizationType synchronizationType, Instant synchronizationTimestamp)
			throws StorageException {

		// Runs before the switch, so an INCREMENTAL or TIME_RANGE call records its timestamp even
		// if nothing new is added.
		updateSynchronizationTimestamp(synchronizationTimestamp, synchronizationType);

		return switch (synchronizationType) {
			case NONE -> {
				// NONE accepts only an empty collection and then returns an empty set without
				// touching any partition.
				if (!items.isEmpty()) {
					throw new IllegalArgumentException("Got synchronization type %s but %d items: %s".formatted(
							synchronizationType, items.size(), CollectionUtils.toStringTruncateElements(items, 10)));
				}
				yield CollectionUtils.emptySet();
			}
			case FULL -> {
				// The map is cleared and the size and hash are recomputed from the input alone,
				// replacing the previous totals instead of adjusting them.
				repositoryDelegate.clear();

				PairList<String, ArtifactStoreItemData> values = PairList.generate(items, ArtifactStoreItemData::getFullPath, Function.identity());
				repositoryDelegate.put(values);

				storeContentSize(computeContentSize(items));
				storeContentHash(computeContentHash(items));
				yield values.getFirstList();
			}
			case INCREMENTAL -> {
				PairList<String, ArtifactStoreItemData> toUpdate = PairList.generate(items, ArtifactStoreItemData::getFullPath, Function.identity());

				// Old values are read before the put so their contribution can be subtracted;
				// paths not yet present come back as null and the compute methods skip them.
				// Example: total 1000, old item length 100, new length 150, gives 1050.
				List<@Nullable ArtifactStoreItemData> oldValues = repositoryDelegate.get(toUpdate.getFirstList());
				repositoryDelegate.put(toUpdate);

				updateContentSize(oldValues, items);
				updateContentHash(oldValues, items);
				yield toUpdate.getFirstList();
			}
			case TIME_RANGE -> {
				// Only paths not already in the map are added; existing entries stay unchanged, so
				// nothing is subtracted from the totals.
				Set<String> existingKeys = CollectionUtils.asSet(repositoryDelegate.getKeys());
				PairList<String, ArtifactStoreItemData> toAdd = items.stream()
						.filter(result -> !existingKeys.contains(result.getFullPath()))
						.collect(PairList.toPairList(ArtifactStoreItemData::getFullPath, Function.identity()));

				repositoryDelegate.put(toAdd);

				updateContentSize(CollectionUtils.emptySet(), toAdd.getSecondList());
				updateContentHash(CollectionUtils.emptySet(), toAdd.getSecondList());
				yield toAdd.getFirstList();
			}
		};
	}

	private void updateSynchronizationTimestamp(Instant timestamp, EArtifactStoreSynchronizationType synchronizationType) throws StorageException {
		// NONE leaves both timestamps untouched; every other type updates ANY, and only FULL also
		// updates FULL.
		if (synchronizationType == EArtifactStoreSynchronizationType.NONE) {
			return;
		}

		synchronizationTimestampDelegate.put(ESynchronizationTimestampType.ANY, timestamp);
		if (synchronizationType == EArtifactStoreSynchronizationType.FULL) {
			// only store full synchronizations separately
			synchronizationTimestampDelegate.put(ESynchronizationTimestampType.FULL, timestamp);
		}
	}

	@TestOnly
	public void setSynchronizationTimestamp(Instant timestamp, EArtifactStoreSynchronizationType synchronizationType) throws StorageException {
		updateSynchronizationTimestamp(timestamp, synchronizationType);
	}

	// Returns an empty Optional when no synchronization of that kind has been recorded.
	public Optional<Instant> getLastSynchronizationTimestamp(ESynchronizationTimestampType type) throws StorageException {
		return synchronizationTimestampDelegate.get(type);
	}

	/**
	 * Remove a collection of items from the index.
	 */
	public void removeItems(Collection<String> itemPaths) throws StorageException {
		repositoryDelegate.runLocked("", () -> {
			List<String> paths = CollectionUtils.asList(itemPaths);
			// Values are fetched before removal so their size and hash can be subtracted; paths
			// not in the map are absent from the result and do not change the totals.
			Collection<ArtifactStoreItemData> removedItems = repositoryDelegate.getValuesByKeys(paths).values();
			repositoryDelegate.remove(paths);

			updateContentSize(removedItems, CollectionUtils.emptySet());
			updateContentHash(removedItems, CollectionUtils.emptySet());
		});
	}

	/**
	 * Returns all current item paths.
	 */
	public Collection<String> getItemPaths() throws StorageException {
		return repositoryDelegate.getKeys();
	}

	/**
	 * Returns the repository data for the given list of full repository item paths.
	 */
	public Map<String, ArtifactStoreItemData> getItems(Collection<String> itemPaths) throws StorageException {
		return repositoryDelegate.getValuesByKeys(itemPaths);
	}

	public long getContentSize() throws StorageException {
		// Defaults to 0 when nothing has been stored yet, which also serves as the starting point
		// for incremental updates.
		return sizeDelegate.get(ESingletonKey.INSTANCE).orElse(0L);
	}

	private void updateContentSize(Collection<ArtifactStoreItemData> removedItems, Collection<ArtifactStoreItemData> addedItems) throws StorageException {
		// Example: stored 1000, removed items totalling 100, added items totalling 150, gives
		// 1050.
		long newHash = getContentSize()
				- computeContentSize(removedItems)
				+ computeContentSize(addedItems);
		storeContentSize(newHash);
	}

	private void storeContentSize(long size) throws StorageException {
		sizeDelegate.put(ESingletonKey.INSTANCE, size);
	}

	private static long computeContentSize(Collection<ArtifactStoreItemData> items) {
		// Nulls come from the INCREMENTAL lookup of paths that did not exist before.
		return items.stream().filter(Objects::nonNull).mapToLong(ArtifactStoreItemData::getContentLength).sum();
	}

	public int getContentHash() throws StorageException {
		return hashDelegate.get(ESingletonKey.INSTANCE).orElse(0);
	}

	private void updateContentHash(Collection<ArtifactStoreItemData> removedItems, Collection<ArtifactStoreItemData> addedItems) throws StorageException {
		// int arithmetic wraps on overflow, and because wrapping addition and subtraction commute,
		// the incrementally maintained value equals the sum recomputed from scratch. Example:
		// hashes 5 and 7 give 12; removing the first leaves 7.
		int newHash = getContentHash()
				- computeContentHash(removedItems)
				+ computeContentHash(addedItems);
		storeContentHash(newHash);
	}

	@VisibleForTesting
	static int computeContentHash(Collection<ArtifactStoreItemData> items) {
		// Summing makes the result independent of item order, so the same set of items yields the
		// same hash however it was built.
		return items.stream()
				.filter(Objects::nonNull)
				.mapToInt(ArtifactStoreItemData::hashCode)
				.sum();
	}

	private void storeContentHash(int hash) throws StorageException {
		hashDelegate.put(ESingletonKey.INSTANCE, hash);
	}

	/**
	 * The different types of synchronizations that are timestamped.
	 */
	@IndexValueClass
	public enum ESynchronizationTimestampType {
		/**
		 * Stored by ordinal in the timestamp partition, so the order of these constants must stay
		 * fixed.
		 */
		FULL,
		ANY
	}
}
