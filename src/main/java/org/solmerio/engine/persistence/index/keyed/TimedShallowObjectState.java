package org.solmerio.engine.persistence.index.keyed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;

import org.jspecify.annotations.Nullable;

/**
 * The history of some columns of one keyed object: per column the values by the timestamps from which they hold,
 * and the timestamps at which the object was created or removed.
 */
public class TimedShallowObjectState {

	/** The id of the object. */
	private final String id;

	/** Per column, the values by the timestamp from which they hold. */
	private final SortedMap<Long, Object>[] valuesOverTime;

	/** Whether the object exists, by the timestamp from which this holds (empty if only column values are known). */
	private final SortedMap<Long, Boolean> existence = new TreeMap<>();

	/** Constructor. */
	@SuppressWarnings("unchecked")
	public TimedShallowObjectState(String id, int columnCount) {
		this.id = id;
		this.valuesOverTime = new SortedMap[columnCount];
		for (int i = 0; i < columnCount; i++) {
			valuesOverTime[i] = new TreeMap<>();
		}
	}

	/** Returns the id of the object. */
	public String getId() {
		return id;
	}

	/** Returns the number of columns. */
	public int columnCount() {
		return valuesOverTime.length;
	}

	/** Returns per column the values by the timestamp from which they hold (the internal, modifiable maps). */
	public SortedMap<Long, Object>[] getValuesOverTime() {
		return valuesOverTime;
	}

	/** Records that the column has the value from the timestamp on. */
	public void insert(int column, long timestamp, @Nullable Object value) {
		valuesOverTime[column].put(timestamp, value);
	}

	/** Records the values (by timestamp) of the column. */
	public void insertValues(Integer column, SortedMap<Long, Object> values) {
		valuesOverTime[column].putAll(values);
	}

	/** Calls the consumer with each timestamp and value of the column, in time order. */
	public void iterateValues(int column, BiConsumer<Long, Object> consumer) {
		for (Map.Entry<Long, Object> entry : valuesOverTime[column].entrySet()) {
			consumer.accept(entry.getKey(), entry.getValue());
		}
	}

	/** Returns the value the column has at the timestamp, or {@code null}. */
	public @Nullable Object getValueAt(int column, long timestamp) {
		SortedMap<Long, Object> head = valuesOverTime[column].headMap(timestamp + 1);
		if (head.isEmpty()) {
			return null;
		}
		return head.get(head.lastKey());
	}

	/** Records whether the object exists from the timestamp on. */
	public void setExists(long timestamp, boolean exists) {
		existence.put(timestamp, exists);
	}

	/**
	 * Whether the object exists at the timestamp. Without recorded existence, the object exists from the first value
	 * of any column on.
	 */
	public boolean existsAt(long timestamp) {
		if (!existence.isEmpty()) {
			SortedMap<Long, Boolean> head = existence.headMap(timestamp + 1);
			return !head.isEmpty() && head.get(head.lastKey());
		}
		for (SortedMap<Long, Object> values : valuesOverTime) {
			if (!values.isEmpty() && values.firstKey() <= timestamp) {
				return true;
			}
		}
		return false;
	}

	/** Returns all timestamps at which a value or the existence changes, sorted. */
	public List<Long> getChangeTimestamps() {
		TreeSet<Long> timestamps = new TreeSet<>(existence.keySet());
		for (SortedMap<Long, Object> values : valuesOverTime) {
			timestamps.addAll(values.keySet());
		}
		return new ArrayList<>(timestamps);
	}

	@Override
	public String toString() {
		return id + ": " + List.of(valuesOverTime);
	}
}
