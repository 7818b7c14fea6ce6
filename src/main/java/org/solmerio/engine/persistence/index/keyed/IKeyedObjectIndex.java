package org.solmerio.engine.persistence.index.keyed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An index of keyed objects with history (e.g. issues), which queries can run on: it provides the objects, their
 * columns (keys) and the history of column values.
 */
public interface IKeyedObjectIndex<T> {

	/** Returns the describer of the objects. */
	IKeyedObjectDescriber<T> getDescriber();

	/** Returns the (current) object of the id, or {@code null}. */
	@Nullable
	T getById(String id) throws StorageException;

	/** Returns the (current) objects of the ids in their order, {@code null} for unknown ids. */
	default List<T> getByIds(List<String> ids) throws StorageException {
		List<T> result = new ArrayList<>(ids.size());
		for (String id : ids) {
			result.add(getById(id));
		}
		return result;
	}

	/** Returns the ids of all (current) objects. */
	Set<String> getAllIds() throws StorageException;

	/** Returns all (current) objects. */
	default List<T> getAllObjects() throws StorageException {
		List<T> objects = new ArrayList<>();
		for (T object : getByIds(new ArrayList<>(getAllIds()))) {
			if (object != null) {
				objects.add(object);
			}
		}
		return objects;
	}

	/** Returns the known columns with their types. */
	PairList<String, EKeyedObjectType> getKnownColumns() throws StorageException;

	/** Returns the type of the column. */
	EKeyedObjectType getColumnType(String columnName) throws StorageException;

	/** Returns the known values of the column (e.g. for autocompletion). */
	List<String> getKnownValues(String key) throws StorageException;

	/** Returns columns that every query result contains in addition to the requested ones (after them). */
	default Collection<String> getAlwaysQueryColumns() {
		return List.of();
	}

	/**
	 * Returns the history up to the timestamp of all objects that (at some time up to it) had the exact values in
	 * the exact value columns. The result columns are the value columns, then the exact value columns, then the
	 * {@link #getAlwaysQueryColumns()} not requested yet.
	 */
	List<TimedShallowObjectState> query(List<String> valueColumns, PairList<String, String> exactValueColumns,
			long timestamp) throws StorageException;

	/** Like {@link #query(List, PairList, long)} for the whole history. */
	default List<TimedShallowObjectState> query(List<String> valueColumns, PairList<String, String> exactValueColumns)
			throws StorageException {
		return query(valueColumns, exactValueColumns, Long.MAX_VALUE);
	}

	/**
	 * Like {@link #query(List, PairList, long)}, but each column only holds its value at the timestamp (under the
	 * timestamp of the latest change); objects not existing at the timestamp are left out.
	 */
	default List<TimedShallowObjectState> queryLatestValues(List<String> valueColumns,
			PairList<String, String> exactValueColumns, long timestamp) throws StorageException {
		List<TimedShallowObjectState> result = new ArrayList<>();
		for (TimedShallowObjectState state : query(valueColumns, exactValueColumns, timestamp)) {
			if (!state.existsAt(timestamp)) {
				continue;
			}
			TimedShallowObjectState latest = new TimedShallowObjectState(state.getId(), state.columnCount());
			List<Long> changes = state.getChangeTimestamps();
			long latestChange = changes.isEmpty() ? timestamp : changes.getLast();
			for (int column = 0; column < state.columnCount(); column++) {
				latest.insert(column, latestChange, state.getValueAt(column, timestamp));
			}
			latest.setExists(latestChange, true);
			result.add(latest);
		}
		return result;
	}
}
