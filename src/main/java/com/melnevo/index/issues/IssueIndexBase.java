package com.melnevo.index.issues;

import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.OptionalLong;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IChangeTrackingIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndex;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of the indexes holding the current state of the work items of the connectors, keyed by their internal
 * ID ({@code connectorId|externalId}). Per connector, the time of the last synchronized change is kept, too.
 */
public abstract class IssueIndexBase<T extends MelnevoIssue> implements IProjectIndex, IChangeTrackingIndex {

	/** The work items by internal ID (partition "items"). */
	private final LastChangeTrackingValueIndex<T> items;

	/** The time of the last synchronized change per connector (partition "last-change"). */
	private final SimpleCrudIndex<String, Long> lastChangeByConnector;

	/** Constructor. */
	protected IssueIndexBase(IStore store) {
		items = new LastChangeTrackingValueIndex<>(new DelegatingPartitionStore(store, "items"));
		lastChangeByConnector = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "last-change"),
				ISerializer.forString(), ISerializer.forLong());
	}

	/** Returns the work item with the given ID, or <code>null</code>. */
	public @Nullable T getIssue(MelnevoIssueId id) throws StorageException {
		return items.getValue(id.getInternalId());
	}

	/** Returns the work items for the IDs, with <code>null</code> for unknown IDs. */
	public List<@Nullable T> getIssues(List<MelnevoIssueId> ids) throws StorageException {
		return items.getValues(CollectionUtils.map(ids, MelnevoIssueId::getInternalId));
	}

	/** Returns the work items for the internal IDs, with <code>null</code> for unknown IDs. */
	public List<@Nullable T> getIssuesForInternalIds(List<String> internalIds) throws StorageException {
		return items.getValues(internalIds);
	}

	/** Returns the work items for the internal IDs, with <code>null</code> for unknown IDs. */
	public List<@Nullable T> getValues(List<String> internalIds) throws StorageException {
		return getIssuesForInternalIds(internalIds);
	}

	/** Returns those of the given IDs that this index holds a work item for. */
	public List<MelnevoIssueId> getContainedKeys(List<MelnevoIssueId> ids) throws StorageException {
		List<T> found = getIssues(ids);
		return CollectionUtils.map(CollectionUtils.filterNullEntries(found), MelnevoIssue::getId);
	}

	/** Returns all work items. */
	public List<T> getAllIssues() throws StorageException {
		return items.getAllEntries().getSecondList();
	}

	/** Returns the number of work items. */
	public int getIssueCount() throws StorageException {
		return items.getAllKeys().size();
	}

	/** Returns the IDs of the work items of the given connector. */
	public List<MelnevoIssueId> getAllKeysForConnector(String connectorId) throws StorageException {
		return CollectionUtils.map(items.getKeysStartingWith(connectorId + MelnevoIssueId.SEPARATOR),
				MelnevoIssueId::fromInternalId);
	}

	/** Stores the work items, replacing those with the same IDs. */
	public void setIssues(Collection<? extends T> issues) throws StorageException {
		if (issues.isEmpty()) {
			return;
		}
		PairList<String, T> entries = new PairList<>();
		issues.forEach(issue -> entries.add(issue.getId().getInternalId(), issue));
		items.setValues(entries);
	}

	/** Removes the work items with the given IDs. */
	public void removeIssues(Collection<MelnevoIssueId> ids) throws StorageException {
		if (!ids.isEmpty()) {
			items.removeValues(CollectionUtils.map(ids, MelnevoIssueId::getInternalId));
		}
	}

	/** Returns the time of the last synchronized change of the connector, if any was stored. */
	public OptionalLong getLastChange(String connectorId) throws StorageException {
		return lastChangeByConnector.get(connectorId).map(OptionalLong::of).orElseGet(OptionalLong::empty);
	}

	/** Sets the time of the last synchronized change of the connector. */
	public void setLastChange(String connectorId, long timestamp) throws StorageException {
		lastChangeByConnector.put(connectorId, timestamp);
	}

	/** Returns the time of the last change of the stored work items. */
	@Override
	public OptionalLong getLastChangeTimestamp() throws StorageException {
		return items.getLastChangeTimestamp();
	}

	/** Whether the work item with the given ID is stored. */
	public boolean containsIssue(MelnevoIssueId id) throws StorageException {
		return Objects.nonNull(getIssue(id));
	}
}
