package org.solmerio.engine.persistence.store.transaction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Runs a transaction over a whole storage: the provider returned by {@link #decorate(IStorageSystemProvider)} keeps
 * all changes (including removed storage systems) apart until {@link #commit()} writes them to the decorated
 * provider; {@link #rollback()} drops them. A handler decorates one provider.
 */
public class TransactionHandler implements IStorageSystemProviderDecorator {

	/** The caches of the decorated storage, invalidated for the changed storage systems. */
	private final StorageCacheProvider cacheProvider;

	/** Creates the overlay stores. */
	private final IFactory<? extends IStore, ? extends StorageException> overlayFactory;

	/** The decorated provider, once decorated. */
	private IStorageSystemProvider provider;

	/** The storage systems opened in the transaction, by name. */
	private final Map<String, TransactionalStorageSystem> storageSystems = new HashMap<>();

	/** The names of the storage systems removed in the transaction. */
	private final Set<String> removedStorageSystems = new HashSet<>();

	/** Constructor. */
	public TransactionHandler(StorageCacheProvider cacheProvider,
			IFactory<? extends IStore, ? extends StorageException> overlayFactory) {
		this.cacheProvider = cacheProvider;
		this.overlayFactory = overlayFactory;
	}

	@Override
	public synchronized IStorageSystemProvider decorate(IStorageSystemProvider storageSystemProvider) {
		if (provider != null && provider != storageSystemProvider) {
			throw new IllegalStateException("A transaction handler can decorate only one provider");
		}
		provider = storageSystemProvider;
		return new IStorageSystemProvider() {

			@Override
			public IStorageSystem openStorageSystem(String name) throws StorageException {
				return openTransactionalStorageSystem(name);
			}

			@Override
			public void removeStorageSystem(String name) throws StorageException {
				synchronized (TransactionHandler.this) {
					openTransactionalStorageSystem(name).removeAllStores();
					removedStorageSystems.add(name);
				}
			}

			@Override
			public List<String> getStorageSystemNames() throws StorageException {
				synchronized (TransactionHandler.this) {
					Set<String> names = new LinkedHashSet<>(provider.getStorageSystemNames());
					names.removeAll(removedStorageSystems);
					for (Map.Entry<String, TransactionalStorageSystem> entry : storageSystems.entrySet()) {
						if (!entry.getValue().getStoreNames().isEmpty()) {
							names.add(entry.getKey());
						}
					}
					return List.copyOf(names);
				}
			}

			/** Drops the uncommitted changes; the decorated provider stays open. */
			@Override
			public void close() throws StorageException {
				rollback();
			}
		};
	}

	/** Returns the transactional view of the storage system of the given name. */
	private synchronized TransactionalStorageSystem openTransactionalStorageSystem(String name)
			throws StorageException {
		TransactionalStorageSystem storageSystem = storageSystems.get(name);
		if (storageSystem == null) {
			storageSystem = new TransactionalStorageSystem(provider.openStorageSystem(name),
					cacheProvider.getCacheProvider(name), overlayFactory);
			storageSystems.put(name, storageSystem);
		}
		return storageSystem;
	}

	/** Writes all changes of the transaction to the decorated provider. */
	public synchronized void commit() throws StorageException {
		if (provider == null) {
			return;
		}
		for (String name : removedStorageSystems) {
			provider.removeStorageSystem(name);
		}
		for (Map.Entry<String, TransactionalStorageSystem> entry : storageSystems.entrySet()) {
			entry.getValue().commitTo(provider.openStorageSystem(entry.getKey()));
		}
		removedStorageSystems.clear();
	}

	/** Drops all changes of the transaction. */
	public synchronized void rollback() throws StorageException {
		for (TransactionalStorageSystem storageSystem : storageSystems.values()) {
			storageSystem.rollback();
		}
		removedStorageSystems.clear();
	}
}
