package org.solmerio.engine.persistence.store.transaction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.cache.StorageCacheProvider.StorageSystemCacheProvider;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * A storage system that keeps all changes (writes, removals, removed stores) in overlay stores created by a factory
 * and shows them over the underlying storage system. The changes reach the underlying storage system only by
 * {@link #commit()}; {@link #rollback()} drops them. Both invalidate the caches of the storage system.
 */
public class TransactionalStorageSystem implements IStorageSystem {

	/** The underlying storage system. */
	private final IStorageSystem storageSystem;

	/** The caches of the storage system. */
	private final StorageSystemCacheProvider cacheProvider;

	/** Creates the overlay stores. */
	private final IFactory<? extends IStore, ? extends StorageException> overlayFactory;

	/** The opened stores by name. */
	private final Map<String, TransactionalStore> stores = new HashMap<>();

	/** The names of the underlying stores removed in the transaction. */
	private final Set<String> removedStores = new HashSet<>();

	/** Constructor. */
	public TransactionalStorageSystem(IStorageSystem storageSystem, StorageSystemCacheProvider cacheProvider,
			IFactory<? extends IStore, ? extends StorageException> overlayFactory) {
		this.storageSystem = storageSystem;
		this.cacheProvider = cacheProvider;
		this.overlayFactory = overlayFactory;
	}

	/** Returns the caches of the storage system. */
	public StorageSystemCacheProvider getCacheProvider() {
		return cacheProvider;
	}

	@Override
	public synchronized IStore openStore(String name) throws StorageException {
		TransactionalStore store = stores.get(name);
		if (store == null) {
			store = new TransactionalStore(() -> storageSystem.openStore(name), overlayFactory,
					removedStores.contains(name));
			stores.put(name, store);
		}
		return store;
	}

	@Override
	public synchronized void removeStore(String name) throws StorageException {
		removedStores.add(name);
		TransactionalStore store = stores.get(name);
		if (store != null) {
			store.reset(true);
		}
	}

	/** Removes all stores, as when the whole storage system is removed. */
	synchronized void removeAllStores() throws StorageException {
		for (String name : getStoreNames()) {
			removeStore(name);
		}
	}

	@Override
	public synchronized List<String> getStoreNames() throws StorageException {
		Set<String> names = new LinkedHashSet<>(storageSystem.getStoreNames());
		names.removeAll(removedStores);
		names.addAll(stores.keySet());
		return List.copyOf(names);
	}

	/** Writes all changes to the underlying storage system. */
	public void commit() throws StorageException {
		commitTo(storageSystem);
	}

	/** Writes all changes to the given storage system, which replaces the underlying one in this transaction. */
	synchronized void commitTo(IStorageSystem target) throws StorageException {
		for (String name : removedStores) {
			target.removeStore(name);
		}
		removedStores.clear();
		for (Map.Entry<String, TransactionalStore> entry : stores.entrySet()) {
			entry.getValue().commitTo(target.openStore(entry.getKey()));
		}
		cacheProvider.invalidateCaches();
	}

	/** Drops all changes. */
	public synchronized void rollback() throws StorageException {
		removedStores.clear();
		for (TransactionalStore store : stores.values()) {
			store.reset(false);
		}
		cacheProvider.invalidateCaches();
	}
}
