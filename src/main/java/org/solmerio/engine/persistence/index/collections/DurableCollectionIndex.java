package org.solmerio.engine.persistence.index.collections;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.IUtilityIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Creates durable collections of elements of type T, each in its own partition of the store: sets ("set:" and the
 * name, registered in partition "sets"), counter sets ("counter:") and lists ("list:").
 */
public class DurableCollectionIndex<T> implements IUtilityIndex {

	/** The store. */
	private final IStore store;

	/** The names of the created sets. */
	private final IStore setNames;

	/** Constructor. */
	public DurableCollectionIndex(IStore store) {
		this.store = store;
		this.setNames = new DelegatingPartitionStore(store, "sets");
	}

	/** Creates (or reopens) the set of the given name, kept in memory and stored through. */
	public DurableSet<T> createLocalDurableSet(String name) throws StorageException {
		setNames.put(StringUtils.stringToBytes(name), new byte[0]);
		return new DurableSet<>(new DelegatingPartitionStore(store, "set:" + name));
	}

	/** Reopens all created sets whose names start with the prefix, by name. */
	public Map<String, DurableSet<T>> getCreatedLocalDurableSets(String namePrefix) throws StorageException {
		Map<String, DurableSet<T>> sets = new HashMap<>();
		for (String name : StorageUtils.listStringKeys(setNames)) {
			if (name.startsWith(namePrefix)) {
				sets.put(name, createLocalDurableSet(name));
			}
		}
		return sets;
	}

	/** Creates (or reopens) the counter set of the given name. */
	public DurableCounterSet<T> createLocalDurableCounterSet(String name) throws StorageException {
		return new DurableCounterSet<>(new DelegatingPartitionStore(store, "counter:" + name));
	}

	/** Returns the list of the given name of the project, shared by all servers. */
	public DurableDistributedList<T> createDistributedDurableList(String name, InternalProjectId projectId,
			IMessageBroker messageBroker) {
		return new DurableDistributedList<>(new DelegatingPartitionStore(store, "list:" + name));
	}
}
