package com.melnevo.index.requirements_tracing.index;

import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.SimpleCrudIndex.ESingletonKey;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IAbbreviationStoreCapability;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;

@Index(name = SpecItemRepositoryIndex.PLACEHOLDER, options = {
		EStorageOption.COMPRESSED,
		EStorageOption.ABBREVIATE_STRINGS,
		EStorageOption.COMMIT_ISOLATED,
		EStorageOption.NO_ROLLBACK
}, valueClasses = {WorkItemChange.class})
/**
 * An index storing the changes of specification items (work items) per timestamp, so that the items can be queried
 * for a given timestamp.
 * <p>
 * Storage format:
 * <ul>
 *   <li>data:   {@code Map<Long, List<WorkItemChange<SpecItem>>>}, with the entries being timestamps as keys
 *               and changes that have been added at the respective timestamp as the values.</li>
 *   <li>last-changed: The timestamp of the most recent change stored in this index.</li>
 *   <li>known-items: A simple set of item IDs referencing the items known to this index.</li>
 * </ul>
 */
public class SpecItemRepositoryIndex implements IProjectIndexWithDynamicName {

	// The real index name replaces this placeholder per connector, see getIndexNameForConnector.
	public static final String PLACEHOLDER = "spec-item-repository-placeholder";

	/**
	 * Flush the current local changes to the underlying store if we exceed this many items.
	 */
	@VisibleForTesting
	static final int MAXIMUM_CHANGES_PER_WRITE = 1_000;

	// Holds the timestamp of the newest stored change, written only after all changes.
	private final SimpleCrudIndex<ESingletonKey, Long> lastChangeDelegate;
	// Maps each timestamp to the changes added at that time.
	private final SimpleCrudIndex<Long, ArrayList<WorkItemChange<SpecItem>>> changesDelegate;
	// Holds the ids of all items whose latest change is an update.
	private final SimpleCrudIndex<ESingletonKey, Set<String>> knownItemsDelegate;

	/** The index name. */
	private String name;

	public SpecItemRepositoryIndex(IStore store) {
		lastChangeDelegate = SimpleCrudIndex.forSingleKey(
				new DelegatingPartitionStore(store, "last-changed"),
				ISerializer.forLong()
		);

		changesDelegate = new SimpleCrudIndex<>(
				new DelegatingPartitionStore(store, "data"),
				ISerializer.forLong(),
				ISerializer.forSerializable()
		);

		// Requires the store to support abbreviation; otherwise construction throws.
		knownItemsDelegate = SimpleCrudIndex.forSingleKey(
				new DelegatingPartitionStore(store, "known-items"),
				ISerializer.forSet(
						ISerializer.forAbbreviatedString(
								store.getCapability(IAbbreviationStoreCapability.class).orElseThrow().abbreviator()
						)
				)
		);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String indexName) {
		this.name = indexName;
	}

	public static String getIndexNameForConnector(String connectorId) {
		return IProjectIndexWithDynamicName.createIndexName(connectorId, PLACEHOLDER);
	}

	/** The passed timestamps <b>must not</b> overlap with the existing timestamps in this index. */
	public void storeChanges(NavigableMap<Long, SupplierWithException<List<WorkItemChange<SpecItem>>, StorageException>> changesPerTimestamp) throws StorageException {
		// An empty map changes nothing, not even the last change timestamp.
		if (changesPerTimestamp.isEmpty()) {
			return;
		}

		// -1 on an empty index, so any timestamp of zero or more is accepted.
		long headTimestamp = getLastChange().orElse(-1L);
		long firstTimestamp = changesPerTimestamp.firstKey();
		// Equal timestamps are rejected as well, because a second put would overwrite the stored
		// changes for that key.
		if (headTimestamp >= firstTimestamp) {
			throw new IllegalStateException("Cannot insert values at %s as it is before head timestamp (%s)".formatted(
					firstTimestamp, headTimestamp
			));
		}

		// Copied so the stored set is only replaced after all changes have been read.
		Set<String> knownItems = new HashSet<>(getKnownItems());
		PairList<Long, ArrayList<WorkItemChange<SpecItem>>> batch = new PairList<>();
		int batchChangeCount = 0;
		for (Map.Entry<Long, SupplierWithException<List<WorkItemChange<SpecItem>>, StorageException>> entry : changesPerTimestamp.entrySet()) {
			// Changes are loaded lazily per timestamp, so at most about one batch is held in
			// memory.
			List<WorkItemChange<SpecItem>> changes = entry.getValue().get();

			updateKnownItems(knownItems, changes);

			// The stored value type requires an {@link ArrayList}, so the changes are copied into one.
			batch.add(entry.getKey(), new ArrayList<>(changes));
			batchChangeCount += changes.size();
			// A batch is flushed once it exceeds the limit, so a write can hold more than 1,000
			// changes, e.g. 999 + 500 = 1,499 before the flush.
			if (batchChangeCount > MAXIMUM_CHANGES_PER_WRITE) {
				changesDelegate.put(batch);
				batch.clear();
				batchChangeCount = 0;
			}
		}
		if (!batch.isEmpty()) {
			changesDelegate.put(batch);
		}
		knownItemsDelegate.put(ESingletonKey.INSTANCE, knownItems);

		// Always set last change last to avoid possibly setting it without successfully completing all the other
		// {@link put} calls
		lastChangeDelegate.put(ESingletonKey.INSTANCE, changesPerTimestamp.lastKey());
	}

	// Changes are applied in timestamp order, so a later deletion removes an id that an earlier
	// update added, and vice versa.
	private static void updateKnownItems(Set<String> knownItems, List<WorkItemChange<SpecItem>> changes) {
		for (WorkItemChange<SpecItem> change : changes) {
			switch (change) {
				case WorkItemDeletion<SpecItem> deletion ->
						knownItems.remove(deletion.getWorkItemId().getExternalId());
				case WorkItemUpdate<SpecItem> update -> knownItems.add(update.getWorkItemId().getExternalId());
			}
		}
	}

	// A timestamp without stored changes yields an empty list.
	public List<WorkItemChange<SpecItem>> getChanges(long timestamp) throws StorageException {
		return changesDelegate.get(timestamp).<List<WorkItemChange<SpecItem>>>map(Function.identity())
				.orElse(Collections.emptyList());
	}

	public Set<String> getKnownItems() throws StorageException {
		return knownItemsDelegate.get(ESingletonKey.INSTANCE).orElse(CollectionUtils.emptySet());
	}

	/** Returns a sorted list of all timestamps with changes. */
	public NavigableSet<Long> getAllTimestamps() throws StorageException {
		return new TreeSet<>(changesDelegate.getKeys());
	}

	// Keeps only the newest change per item and drops items whose newest change is a deletion.
	@TestOnly
	public Set<SpecItem> getAllItemsAt(long timestamp) throws StorageException {
		return getChangesUntil(timestamp)
				.collect(Collectors.groupingBy(
						WorkItemChange::getWorkItemId,
						Collectors.collectingAndThen(CollectionUtils.toFirst(), Optional::get)
				))
				.values().stream()
				.<SpecItem>mapMulti((change, downstream) -> {
					if (change instanceof WorkItemUpdate<SpecItem> update) {
						downstream.accept(update.getUpdatedItem());
					}
				})
				.collect(Collectors.toSet());
	}

	// The first matching change is the newest, because changes are streamed most recent first; a
	// deletion there yields an empty result.
	public Optional<SpecItem> getSpecItemAt(MelnevoIssueId id, long timestamp) throws StorageException {
		return getChangesUntil(timestamp)
				.filter(change -> id.equals(change.getWorkItemId()))
				// Convert the change to an item, if it is an update - a deletion results in an empty result.
				.findFirst()
				.map(change -> change instanceof WorkItemUpdate<SpecItem> update ? update.getUpdatedItem() : null);
	}

	/** Returns all changes up to and including the given timestamp, with the most recent changes first. */
	private IStreamWithException<WorkItemChange<SpecItem>, StorageException> getChangesUntil(long timestamp) throws StorageException {
		// Timestamps are read from all stored keys, and each timestamp's changes are loaded lazily
		// from the store.
		return IStreamWithException.wrap(
						getAllTimestamps()
								.headSet(timestamp, true)
								// We reverse the order of change timestamps before flatmapping so that later changes will
								// override earlier changes when consuming the mapped-out stream and mapping by the work
								// item ID (item).
								.reversed()
								.stream()
				)
				.withException(StorageException.class)
				.map(this::getChanges)
				.flatMapStream(Collection::stream);
	}

	// Empty only when nothing was ever stored.
	public OptionalLong getLastChange() throws StorageException {
		return lastChangeDelegate.get(ESingletonKey.INSTANCE).map(OptionalLong::of).orElseGet(OptionalLong::empty);
	}

	@TestOnly
	public void setLastChange(long lastChange) throws StorageException {
		lastChangeDelegate.put(ESingletonKey.INSTANCE, lastChange);
	}
}
