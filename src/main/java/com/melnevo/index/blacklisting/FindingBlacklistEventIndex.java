package com.melnevo.index.blacklisting;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

/**
 * A {@link ValueIndex} that stores events that modify exclusions of findings.
 */
@Index(name = "finding-blacklist-events", options = {
		EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED
}, valueClasses = FindingBlacklistEvent.class)
public class FindingBlacklistEventIndex implements IProjectIndex {

	// Events are keyed by finding ID, so each finding keeps only its latest stored event.
	private final ValueIndex<FindingBlacklistEvent> delegate;

	public FindingBlacklistEventIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Store the given events. The {@link FindingBlacklistEvent#getFindingId()} is used as the key. */
	public void storeEvents(Collection<FindingBlacklistEvent> events) throws StorageException {
		// If the collection holds two events for one finding, both are passed on with the same
		// key, and the index decides which value is kept.
		PairList<String, FindingBlacklistEvent> values = events.stream()
				.map(e -> new Pair<>(e.getFindingId(), e))
				.collect(PairList.toPairList());
		delegate.setValues(values);
	}

	/** Get the blacklist event for the given finding ID. */
	public @Nullable FindingBlacklistEvent getEvent(String findingId) throws StorageException {
		return delegate.getValue(findingId);
	}

	// Returns one entry per requested ID, in the same order, with null where no event exists.
	public List<@Nullable FindingBlacklistEvent> getEvents(List<String> findingIds) throws StorageException {
		return delegate.getValues(findingIds);
	}

	/** Return all finding IDs for which blacklist events exist. */
	public List<String> getAllFindingIds() throws StorageException {
		return delegate.getAllKeys();
	}
}
