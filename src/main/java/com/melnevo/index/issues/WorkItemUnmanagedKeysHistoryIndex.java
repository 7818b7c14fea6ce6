package com.melnevo.index.issues;

import com.melnevo.wia.MelnevoIssue;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.TimedShallowObjectState;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of the indexes holding the values of the unmanaged keys of work items (those not imported from the tool
 * but computed by the analysis, e.g. the number of affected files), keyed by the work item's internal ID. The index is
 * branched, so it is read at a commit; items without data have the default value for each key.
 *
 * @param <D>
 *            the data stored per work item, from which the values of the unmanaged keys are derived
 */
public abstract class WorkItemUnmanagedKeysHistoryIndex<T extends MelnevoIssue, D extends Serializable>
		extends SerializationBasedValueIndexBase<D> implements IProjectIndex {

	/** The default value of the unmanaged keys, which are all counts. */
	private static final String DEFAULT_VALUE = "0";

	/** Constructor. */
	protected WorkItemUnmanagedKeysHistoryIndex(IStore store) {
		super(store);
	}

	/** Returns the describer of the work items, which knows the unmanaged keys and their types. */
	protected abstract IKeyedObjectDescriber<T> getDescriber();

	/** Returns the values of the unmanaged keys for the stored data. */
	protected abstract Map<String, String> toValues(D data);

	/** Returns the values of the unmanaged keys of the work items, with <code>null</code> for items without data. */
	public List<@Nullable UnmanagedKeyUpdate> getByIds(List<String> ids) throws StorageException {
		List<@Nullable UnmanagedKeyUpdate> updates = new ArrayList<>();
		for (D data : getValues(ids)) {
			updates.add(data == null ? null : new UnmanagedKeyUpdate(toValues(data)));
		}
		return updates;
	}

	/** Returns the value of the key for work items without data. */
	public String getDefaultValue(String key) {
		return DEFAULT_VALUE;
	}

	/** Returns the type of the key. */
	public EKeyedObjectType getColumnType(String key) {
		return getDescriber().getType(key);
	}

	/** Returns the distinct values the key has, sorted. */
	public List<String> getKnownValues(String key) throws StorageException {
		TreeSet<String> values = new TreeSet<>();
		for (D data : getAllEntries().getSecondList()) {
			values.add(toValues(data).getOrDefault(key, getDefaultValue(key)));
		}
		return new ArrayList<>(values);
	}

	/**
	 * Returns, for the given work items that match all exact-value columns, their values of the value columns and then
	 * of the exact-value columns, each as a single value at the item's last update time.
	 *
	 * @param workItemIdsAndTimestamps
	 *            the IDs of the work items existing at the timestamp, with the times of their last updates
	 */
	public List<TimedShallowObjectState> query(List<String> valueColumns, PairList<String, String> exactValueColumns,
			long timestamp, Map<String, Long> workItemIdsAndTimestamps) throws StorageException {
		List<String> ids = new ArrayList<>(workItemIdsAndTimestamps.keySet());
		List<@Nullable UnmanagedKeyUpdate> updates = getByIds(ids);
		List<TimedShallowObjectState> result = new ArrayList<>();
		for (int i = 0; i < ids.size(); i++) {
			UnmanagedKeyUpdate update = updates.get(i);
			Map<String, String> values = update == null ? Map.of() : update.values();
			if (!exactValueColumns.anyMatch((key, value) -> !value.equals(values.getOrDefault(key, getDefaultValue(key))))) {
				long time = Math.min(workItemIdsAndTimestamps.get(ids.get(i)), timestamp);
				TimedShallowObjectState state = new TimedShallowObjectState(ids.get(i),
						valueColumns.size() + exactValueColumns.size());
				List<String> columns = new ArrayList<>(valueColumns);
				columns.addAll(exactValueColumns.getFirstList());
				for (int column = 0; column < columns.size(); column++) {
					String key = columns.get(column);
					SortedMap<Long, Object> valueOverTime = new TreeMap<>();
					valueOverTime.put(time, toTypedValue(key, values.getOrDefault(key, getDefaultValue(key))));
					state.insertValues(column, valueOverTime);
				}
				result.add(state);
			}
		}
		return result;
	}

	/** Converts the value to a number for numeric keys. */
	private Object toTypedValue(String key, String value) {
		if (getColumnType(key) == EKeyedObjectType.NUMBER) {
			return Double.valueOf(value);
		}
		return value;
	}

	/**
	 * The values of the unmanaged keys of one work item.
	 *
	 * @param values
	 *            the values by key
	 */
	public record UnmanagedKeyUpdate(Map<String, String> values) implements Serializable {

		@Serial
		private static final long serialVersionUID = 1L;
	}
}
