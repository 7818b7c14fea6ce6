package com.melnevo.index.issues;

import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Versioned issue store: lookups and removals take a timestamp and return the state at that time.
 */
public interface IIssueHistoryIndex<T extends MelnevoIssue> extends IKeyedObjectIndex<T>, IProjectIndex {

	/**
	 * Returns the {@link T} matching the given ID, or <code>null</code> if no
	 * object matching the given ID can be found.
	 */
	default T getById(MelnevoIssueId id) throws StorageException {
		// Looks up by internal ID alone, without a timestamp.
		return getById(id.getInternalId());
	}

	/**
	 * Returns the {@link T} matching the given ID, or <code>null</code> if no
	 * object matching the given ID can be found.
	 */
	default T getById(MelnevoIssueId id, long timestamp) throws StorageException {
		// Same lookup as the string form, keyed by the issue's internal ID.
		return getById(id.getInternalId(), timestamp);
	}

	/**
	 * Returns the {@link T} matching the given ID at timestamp, or <code>null</code> if no object matching the given ID
	 * can be found.
	 */
	T getById(String id, long timestamp) throws StorageException;

	/**
	 * Returns all issues matching the given IDs.
	 */
	List<T> getByIds(Collection<String> ids, long timestamp) throws StorageException;

	/**
	 * Returns all issues matching the given IDs.
	 */
	default List<T> getByIssueIds(Collection<MelnevoIssueId> ids, long timestamp) throws StorageException {
		// Converts to internal IDs, so the result contains only issues the string-ID lookup finds.
		return getByIds(CollectionUtils.map(ids, MelnevoIssueId::getInternalId), timestamp);
	}

	/**
	 * Adds the given items to the index. If items with the same ID are already
	 * in the index, their data is updated.
	 */
	void store(PairList<Long, T> objects) throws StorageException;

	/**
	 * @see #store(PairList)
	 */
	default void store(long timestamp, T obj) throws StorageException {
		// Wraps one object in a single-entry list so the batch store handles the write.
		store(PairList.from(timestamp, obj));
	}

	/**
	 * Removes the items with the given IDs from the index.
	 */
	void remove(Collection<MelnevoIssueId> ids, long timestamp) throws StorageException;

	/**
	 * Returns a map containing the IDs of all items in this index mapping to the respective timestamp they exist started with.
	 * The returned map may be modified without affecting the index contents.
	 */
	Map<String, Long> getAllIdsAndTimestamps(long timestamp) throws StorageException;

	/**
	 * Returns the IDs of all items in this index. The return set may be modified without affecting the index contents.
	 */
	Set<String> getAllIds(long timestamp) throws StorageException;
}
