/*
 * Combines two history indexes behind one keyed-object interface and reads work items at the
 * timestamp fixed when the object is built. Item lookups go to the main history index first. The
 * items found are then patched with unmanaged-key custom fields from the unmanaged-keys index, or
 * with that index's defaults when it has no entry for an item. Column metadata and queries are
 * routed by whether a column name is in the unmanaged key set, which is copied from the describer
 * at construction. Queries that mix both kinds of column are split, run against each index, and
 * merged by work item id into one state per item, with columns in the caller's order.
 */
package com.melnevo.index.issues;


import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemUnmanagedKeysHistoryIndex;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Predicate;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.TimedShallowObjectState;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Delegating {@link IKeyedObjectIndex} implementation for work items.
 * <p>
 * Augments retrieved work items with unmanaged keys from {@link WorkItemUnmanagedKeysHistoryIndex}
 * to provide a unified interface.
 * <p>
 * There are two variants of this class: {@link #forIssues(ProjectStorageSystem, CommitDescriptor)} for work items from
 * work item adapters, and {@link #forSpecItems(ProjectStorageSystem, CommitDescriptor)} specification items from
 * requirements adapters.
 */
public class WorkItemHistoryIndexAggregation<T extends MelnevoIssue> implements IKeyedObjectIndex<T> {

	/**
	 * Main source of item data, column metadata and ids; its describer also supplies the unmanaged
	 * key set.
	 */
	private final IIssueHistoryIndex<T> workItemHistoryIndex;
	/**
	 * Separate source for unmanaged-key values and their defaults, looked up by work item id
	 * string.
	 */
	private final WorkItemUnmanagedKeysHistoryIndex<T, ?> workItemUnmanagedKeysHistoryIndex;
	/**
	 * Point in time used by every lookup and by the two-argument query; only the four-argument
	 * query can read at another time.
	 */
	private final long timestamp;
	/**
	 * Filled once in the constructor and only read afterwards, so keys the describer reports later
	 * are not picked up by this instance.
	 */
	private final Set<String> unmanagedKeys = new HashSet<>();

	@VisibleForTesting
	WorkItemHistoryIndexAggregation(IIssueHistoryIndex<T> workItemHistoryIndex,
			WorkItemUnmanagedKeysHistoryIndex<T, ?> workItemUnmanagedKeysHistoryIndex, long timestamp) {
		this.workItemHistoryIndex = workItemHistoryIndex;
		this.workItemUnmanagedKeysHistoryIndex = workItemUnmanagedKeysHistoryIndex;
		this.timestamp = timestamp;
		unmanagedKeys.addAll(workItemHistoryIndex.getDescriber().getUnmanagedKeys());
	}

	/**
	 * @deprecated Pass the exact timestamp instead.
	 */
	@Deprecated
	public static WorkItemHistoryIndexAggregation<SpecItem> forSpecItems(ProjectStorageSystem projectStorageSystem,
			CommitDescriptor commit) throws StorageException {
		// Wraps the commit into a read option; the timestamp then comes from that option's
		// getTimestampOrNow in the overload below.
		return forSpecItems(projectStorageSystem, HistoryAccessOption.readCommit(commit));
	}

	public static WorkItemHistoryIndexAggregation<SpecItem> forSpecItems(ProjectStorageSystem projectStorageSystem, CommitDescriptor commit, long timestamp) throws StorageException {
		return forSpecItems(projectStorageSystem, HistoryAccessOption.readCommit(commit), timestamp);
	}

	/**
	 * @deprecated Pass the exact timestamp instead.
	 */
	@Deprecated
	public static WorkItemHistoryIndexAggregation<SpecItem> forSpecItems(ProjectStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// The timestamp is whatever getTimestampOrNow returns at this moment, so it stays fixed
		// for the whole lifetime of the aggregation rather than being taken at each read.
		return forSpecItems(projectStorageSystem, historyAccessOption, historyAccessOption.getTimestampOrNow());
	}

	public static WorkItemHistoryIndexAggregation<SpecItem> forSpecItems(ProjectStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption, long timestamp) throws StorageException {
		// Both typed factories end up in of; the two index classes decide which pair of indexes
		// backs the aggregation.
		return of(projectStorageSystem, SpecItemHistoryIndex.class, SpecItemUnmanagedKeysHistoryIndex.class, historyAccessOption, timestamp);
	}

	/**
	 * @deprecated Pass the exact timestamp instead.
	 */
	@Deprecated
	public static WorkItemHistoryIndexAggregation<MelnevoIssue> forIssues(ProjectStorageSystem projectStorageSystem,
			CommitDescriptor commit) throws StorageException {
		return forIssues(projectStorageSystem, HistoryAccessOption.readCommit(commit));
	}

	public static WorkItemHistoryIndexAggregation<MelnevoIssue> forIssues(ProjectStorageSystem projectStorageSystem, CommitDescriptor commit, long timestamp) throws StorageException {
		return forIssues(projectStorageSystem, HistoryAccessOption.readCommit(commit), timestamp);
	}

	/**
	 * @deprecated Pass the exact timestamp instead.
	 */
	@Deprecated
	public static WorkItemHistoryIndexAggregation<MelnevoIssue> forIssues(ProjectStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return forIssues(projectStorageSystem, historyAccessOption, historyAccessOption.getTimestampOrNow());
	}

	public static WorkItemHistoryIndexAggregation<MelnevoIssue> forIssues(ProjectStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption, long timestamp) throws StorageException {
		return of(projectStorageSystem, IssueHistoryIndex.class, IssueUnmanagedKeysHistoryIndex.class, historyAccessOption, timestamp);
	}

	private static <T extends MelnevoIssue> WorkItemHistoryIndexAggregation<T> of(ProjectStorageSystem projectStorageSystem,
	                                                                                Class<? extends IIssueHistoryIndex<T>> historyIndexType,
	                                                                                Class<? extends WorkItemUnmanagedKeysHistoryIndex<T, ?>> unmanagedKeysHistoryIndexType,
	                                                                                HistoryAccessOption historyAccessOption,
	                                                                                long timestamp) throws StorageException {
		// The history index is opened without an access option and gets the timestamp on each call
		// instead; only the unmanaged-keys index is opened with the given option and is later
		// queried by id alone.
		IIssueHistoryIndex<T> historyIndex = projectStorageSystem.openProjectIndex(historyIndexType, null);
		WorkItemUnmanagedKeysHistoryIndex<T, ?> unmanagedKeysHistoryIndex = projectStorageSystem.openProjectIndex(unmanagedKeysHistoryIndexType, historyAccessOption);

		return new WorkItemHistoryIndexAggregation<>(historyIndex, unmanagedKeysHistoryIndex, timestamp);
	}

	@Override
	public IKeyedObjectDescriber<T> getDescriber() {
		return workItemHistoryIndex.getDescriber();
	}

	/** Returns a list corresponding to the ids, with <code>null</code> if no item for an id was found. */
	public List<T> getByIds(Collection<String> ids) throws StorageException {
		// The returned list keeps the length and order of ids, nulls included; only the non-null
		// items are augmented.
		return augmentUnmanagedKeys(workItemHistoryIndex.getByIds(ids, timestamp));
	}

	/**
	 * Retrieves the items specified by the given IDs. The positions of the retrieved items in the result list correspond to the given IDs; the list may contain nulls for IDs that do not exist.
	 */
	public List<T> getByIssueIds(Collection<MelnevoIssueId> ids) throws StorageException {
		return augmentUnmanagedKeys(workItemHistoryIndex.getByIssueIds(ids, timestamp));
	}

	@Override
	public T getById(String id) throws StorageException {
		// Wrapping the single, possibly null, result in a one-element list reuses the batch
		// augmentation; getFirst then yields the augmented item or null.
		return augmentUnmanagedKeys(Collections.singletonList(workItemHistoryIndex.getById(id, timestamp))).getFirst();
	}

	public @Nullable T getById(MelnevoIssueId id) throws StorageException {
		return getById(id.getInternalId());
	}

	/**
	 * Mutates the given items in place and returns the same list, so callers keep positions and
	 * null holes. Nulls are dropped before the unmanaged-keys lookup because ids can only be read
	 * from existing items.
	 */
	private List<T> augmentUnmanagedKeys(List<T> items) throws StorageException {
		List<T> existingItems = items.stream().filter(Objects::nonNull).toList();

		List<WorkItemUnmanagedKeysHistoryIndex.UnmanagedKeyUpdate> unmanagedKeyData = workItemUnmanagedKeysHistoryIndex.getByIds(existingItems.stream().map(MelnevoIssue::getIdAsString).toList());

		// Each existing item is paired with the entry at its position in unmanagedKeyData. An item
		// without an entry gets the index's default for every unmanaged key. An item with an entry
		// gets only the keys that entry holds: with keys {a, b} and an entry holding only a, b
		// keeps the value loaded from history.
		CollectionUtils.forEach(existingItems, unmanagedKeyData, (item, data) -> {
			if (data == null) {
				for (String unmanagedKey : unmanagedKeys) {
					item.setCustomField(unmanagedKey, workItemUnmanagedKeysHistoryIndex.getDefaultValue(unmanagedKey));
				}
			} else {
				data.values().forEach(item::setCustomField);
			}
		});

		return items;
	}

	@Override
	public Set<String> getAllIds() throws StorageException {
		// Copied into a new HashSet, so the caller gets its own mutable set.
		return new HashSet<>(workItemHistoryIndex.getAllIds(timestamp));
	}

	@Override
	public PairList<String, EKeyedObjectType> getKnownColumns() throws StorageException {
		PairList<String, EKeyedObjectType> knownColumns = new PairList<>();
		// Unmanaged keys come first, in the set's unspecified iteration order, with types from the
		// describer; the history index's own columns follow.
		unmanagedKeys.forEach(key -> knownColumns.add(key, getDescriber().getType(key)));
		knownColumns.addAll(workItemHistoryIndex.getKnownColumns());

		return knownColumns;
	}

	@Override
	public EKeyedObjectType getColumnType(String columnName) throws StorageException {
		// Here an unmanaged key takes its type from the unmanaged-keys index, while
		// getKnownColumns takes it from the describer.
		if (unmanagedKeys.contains(columnName)) {
			return workItemUnmanagedKeysHistoryIndex.getColumnType(columnName);
		} else {
			return workItemHistoryIndex.getColumnType(columnName);
		}
	}

	@Override
	public List<String> getKnownValues(String key) throws StorageException {
		if (unmanagedKeys.contains(key)) {
			return workItemUnmanagedKeysHistoryIndex.getKnownValues(key);
		}

		return workItemHistoryIndex.getKnownValues(key);
	}

	public List<TimedShallowObjectState> query(List<String> valueColumns, PairList<String, String> exactValueColumns) throws StorageException {
		// Reads at the instance timestamp; the overload below lets a caller choose another one.
		return query(valueColumns, exactValueColumns, timestamp);
	}

	@Override
	public List<TimedShallowObjectState> query(List<String> valueColumns, PairList<String,
			String> exactValueColumns, long timestamp) throws StorageException {
		// Splits both column lists into a history part and an unmanaged part, keeping the order
		// within each part.
		ColumnExtractor columnExtractor = new ColumnExtractor(valueColumns, exactValueColumns, unmanagedKeys);

		// With no unmanaged column, the whole query goes unchanged to the history index, including
		// a query with no columns at all.
		if (columnExtractor.unmanagedKeysValuesColumns.isEmpty() && columnExtractor.unmanagedKeysExactValueColumns.isEmpty()) {
			return workItemHistoryIndex.query(valueColumns, exactValueColumns, timestamp);
		}

		// Fetched before the next check because both remaining paths pass the ids and last-update
		// times of all items at this timestamp to the unmanaged-keys index.
		Map<String, Long> allWorkItemIdsAndLastUpdatedTimestamps = workItemHistoryIndex.getAllIdsAndTimestamps(timestamp);
		if (columnExtractor.historyValueColumns.isEmpty() && columnExtractor.historyExactValueColumns.isEmpty()) {
			// Every requested column is unmanaged here, so the original lists are passed unsplit
			// and no merge is needed.
			return workItemUnmanagedKeysHistoryIndex.query(valueColumns, exactValueColumns, timestamp, allWorkItemIdsAndLastUpdatedTimestamps);
		}

		List<TimedShallowObjectState> historyResults = workItemHistoryIndex.query(columnExtractor.historyValueColumns, columnExtractor.historyExactValueColumns, timestamp);
		List<TimedShallowObjectState> unmanagedKeysResults = workItemUnmanagedKeysHistoryIndex.query(columnExtractor.unmanagedKeysValuesColumns,
				columnExtractor.unmanagedKeysExactValueColumns, timestamp, allWorkItemIdsAndLastUpdatedTimestamps);

		// Positions come from the caller's full column lists, so each merged state puts a column
		// where a single-index query would. Example: value columns [priority, estimate] and exact
		// column status map to 0, 1 and 2.
		Map<String, Integer> valueColumnToIndexMapping = createColumnToIndexMapping(valueColumns,
				exactValueColumns.getFirstList());

		return mergeResults(historyResults, unmanagedKeysResults, columnExtractor, valueColumnToIndexMapping);
	}

	/**
	 * Extracts the correct values of the same work items and converts into a map for faster access
	 */
	private static List<TimedShallowObjectState> mergeResults(List<TimedShallowObjectState> historyResults, List<TimedShallowObjectState> unmanagedKeysResults, ColumnExtractor columnExtractor,
	                                                          Map<String, Integer> valueColumnToIndexMapping) {
		// Results are merged per work item id, so the filters of both sides apply: ids only the
		// unmanaged-keys side found are left out, and with an exact-value filter on that side also
		// the ids it did not find. Without one, it lacks only items not existing at the timestamp,
		// whose history stays. The order of the returned list follows the HashMap and is
		// unspecified.
		Map<String, TimedShallowObjectState> idToObjectState = new HashMap<>();
		// The extractor partitions the columns, so this equals valueColumns.size() plus
		// exactValueColumns.size(), e.g. 3 for two value columns and one exact column.
		Integer numberOfColumns =
				columnExtractor.historyValueColumns.size() + columnExtractor.historyExactValueColumns.size() + columnExtractor.unmanagedKeysValuesColumns.size() + columnExtractor.unmanagedKeysExactValueColumns.size();

		historyResults.forEach(result -> updateValues(idToObjectState, result, valueColumnToIndexMapping, columnExtractor.historyValueColumns,
				columnExtractor.historyExactValueColumns, numberOfColumns));

		Set<String> matchedIds = new HashSet<>();
		// Only unmanaged-keys results whose ids the history side returned are merged; matchedIds
		// records them for the exact-value filter below.
		unmanagedKeysResults.stream().filter(result -> idToObjectState.containsKey(result.getId())).forEach(result -> {
			matchedIds.add(result.getId());
			updateValues(idToObjectState, result, valueColumnToIndexMapping,
					columnExtractor.unmanagedKeysValuesColumns, columnExtractor.unmanagedKeysExactValueColumns, numberOfColumns);
		});
		if (!columnExtractor.unmanagedKeysExactValueColumns.isEmpty()) {
			idToObjectState.keySet().retainAll(matchedIds);
		}

		return CollectionUtils.map(idToObjectState.entrySet(), Map.Entry::getValue);
	}

	/**
	 * Used to create a map from the columns that are returned by the query method
	 * <p>
	 * Example valueColumns:
	 * -> priority
	 * -> estimate
	 * -> description
	 * <p>
	 * -> description => 2
	 * -> priority => 0
	 * -> estimate => 1
	 * <p>
	 * Exact value columns are mapped to the positions following the value columns. (Used later to insert a value at
	 * the correct position.)
	 */
	private static Map<String, Integer> createColumnToIndexMapping(List<String> valueColumns,
	                                                               List<String> exactValueColumns) {
		Map<String, Integer> mapping = new HashMap<>();
		// A name repeated in valueColumns keeps its last position, and an exact column with the
		// same name as a value column overrides that position.
		for (int i = 0; i < valueColumns.size(); i++) {
			mapping.put(valueColumns.get(i), i);
		}

		for (int i = 0; i < exactValueColumns.size(); i++) {
			// Exact columns start right after the value columns: with three value columns, the
			// first exact column maps to 3.
			mapping.put(exactValueColumns.get(i), valueColumns.size() + i);
		}

		return mapping;
	}

	private static void updateValues(Map<String, TimedShallowObjectState> idToObjectState,
	                                 TimedShallowObjectState objectState,
	                                 Map<String, Integer> valueColumnToIndexMapping,
	                                 List<String> valueColumns, PairList<String, String> exactValueColumns,
	                                 Integer numberOfColumns) {
		// Each result holds its value columns first and then its exact columns, in the order of
		// the sub-query lists passed here, so index i refers to those lists and not to the
		// caller's.
		SortedMap<Long, Object>[] valuesOverTime = objectState.getValuesOverTime();

		String id = objectState.getId();
		// The first result for an id creates the merged state sized for all columns; the other
		// side's result for the same id fills the remaining slots.
		TimedShallowObjectState object = idToObjectState.computeIfAbsent(id, newId -> new TimedShallowObjectState(newId,
				numberOfColumns));

		for (int i = 0; i < valueColumns.size(); i++) {
			Integer valueColumnIndex = valueColumnToIndexMapping.get(valueColumns.get(i));
			// Example: a history result with value column priority and exact column status writes
			// slots 0 and 2, and an unmanaged result with estimate writes slot 1.
			object.insertValues(valueColumnIndex, valuesOverTime[i]);
		}

		for (int i = 0; i < exactValueColumns.size(); i++) {
			Integer valueColumnIndex = valueColumnToIndexMapping.get(exactValueColumns.getFirst(i));
			// Exact columns sit after this sub-query's own value columns, hence the offset
			// valueColumns.size() + i.
			object.insertValues(valueColumnIndex, valuesOverTime[valueColumns.size() + i]);
		}
	}

	/**
	 * Partitions the requested columns into those served by the history index and those served by
	 * the unmanaged-keys index, by membership in the unmanaged key set.
	 */
	private static class ColumnExtractor {

		private final List<String> historyValueColumns;
		private final List<String> unmanagedKeysValuesColumns;
		private final PairList<String, String> historyExactValueColumns;
		private final PairList<String, String> unmanagedKeysExactValueColumns;

		private ColumnExtractor(List<String> valueColumns, PairList<String, String> exactValueColumns, Set<String> unmanagedKeys) {
			this.historyValueColumns = CollectionUtils.filter(valueColumns, Predicate.not(unmanagedKeys::contains));
			this.unmanagedKeysValuesColumns = CollectionUtils.filter(valueColumns, unmanagedKeys::contains);
			this.historyExactValueColumns = new PairList<>();
			this.unmanagedKeysExactValueColumns = new PairList<>();
			// Exact-value pairs stay intact, so each filter value travels with its column to the
			// index that serves it.
			for (int i = 0; i < exactValueColumns.size(); i++) {
				String keyName = exactValueColumns.getFirst(i);
				String exactValue = exactValueColumns.getSecond(i);

				if (unmanagedKeys.contains(keyName)) {
					this.unmanagedKeysExactValueColumns.add(keyName, exactValue);
				} else {
					this.historyExactValueColumns.add(keyName, exactValue);
				}
			}
		}
	}
}
