package org.solmerio.engine.persistence.index.collections;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class of indexes that hold durable collections in partitions of their store. */
public abstract class DurableCollectionIndexBase extends IndexBase {

	/** Creates the collections. */
	private final DurableCollectionIndex<Object> collections;

	/** Constructor. */
	protected DurableCollectionIndexBase(IStore store) {
		super(store);
		collections = new DurableCollectionIndex<>(new DelegatingPartitionStore(store, "durable-collections"));
	}

	/** Creates (or reopens) the set of the given name. */
	@SuppressWarnings("unchecked")
	public <T> DurableSet<T> createLocalDurableSet(String name) throws StorageException {
		return (DurableSet<T>) collections.createLocalDurableSet(name);
	}

	/** Creates (or reopens) the counter set of the given name. */
	@SuppressWarnings("unchecked")
	public <T> DurableCounterSet<T> createLocalDurableCounterSet(String name) throws StorageException {
		return (DurableCounterSet<T>) collections.createLocalDurableCounterSet(name);
	}

	/** Returns the list of the given name, shared by all servers. */
	public <T> DurableDistributedList<T> createDistributedDurableList(String name, IMessageBroker messageBroker) {
		return new DurableDistributedList<>(new DelegatingPartitionStore(store, "durable-list:" + name));
	}

	/** Returns the id generator of the given name, shared by all servers. */
	public DurableIdGenerator createDistributedDurableIdGenerator(String name) {
		return new DurableIdGenerator(new DelegatingPartitionStore(store, "durable-ids"),
				StringUtils.stringToBytes(name));
	}
}
