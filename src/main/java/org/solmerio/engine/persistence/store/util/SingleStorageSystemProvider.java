package org.solmerio.engine.persistence.store.util;

import java.util.List;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;

/** Provider that returns the same storage system for every name, e.g. for working on a single temporary system. */
public class SingleStorageSystemProvider implements IStorageSystemProvider {

	/** The storage system. */
	private final IStorageSystem storageSystem;

	/** Constructor. */
	public SingleStorageSystemProvider(IStorageSystem storageSystem) {
		this.storageSystem = storageSystem;
	}

	@Override
	public IStorageSystem openStorageSystem(String name) {
		return storageSystem;
	}

	@Override
	public void removeStorageSystem(String name) throws StorageException {
		for (String storeName : storageSystem.getStoreNames()) {
			storageSystem.removeStore(storeName);
		}
	}

	@Override
	public List<String> getStorageSystemNames() {
		return List.of();
	}

	@Override
	public void close() {
		// the storage system belongs to the creator of this provider, who closes it
	}
}
