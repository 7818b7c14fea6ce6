package org.solmerio.engine.persistence.store.base;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A storage system provider that wraps every store opened through it, e.g. to measure its operations. All other
 * operations and the capabilities are those of the wrapped provider.
 */
public abstract class StoreDecoratingStorageSystemProvider implements IStorageSystemProvider {

	/** The wrapped provider. */
	private final IStorageSystemProvider delegate;

	/** Constructor. */
	protected StoreDecoratingStorageSystemProvider(IStorageSystemProvider delegate) {
		this.delegate = delegate;
	}

	/** Returns the wrapper of the given store of the given storage system. */
	protected abstract IStore decorateStore(String storageSystemName, String storeName, IStore store)
			throws StorageException;

	@Override
	public IStorageSystem openStorageSystem(String name) throws StorageException {
		IStorageSystem storageSystem = delegate.openStorageSystem(name);
		return new IStorageSystem() {

			@Override
			public IStore openStore(String storeName) throws StorageException {
				return decorateStore(name, storeName, storageSystem.openStore(storeName));
			}

			@Override
			public void removeStore(String storeName) throws StorageException {
				storageSystem.removeStore(storeName);
			}

			@Override
			public List<String> getStoreNames() throws StorageException {
				return storageSystem.getStoreNames();
			}
		};
	}

	@Override
	public void removeStorageSystem(String name) throws StorageException {
		delegate.removeStorageSystem(name);
	}

	@Override
	public List<String> getStorageSystemNames() throws StorageException {
		return delegate.getStorageSystemNames();
	}

	@Override
	public <T> Optional<T> getCapability(Class<T> capabilityType) {
		if (capabilityType.isInstance(this)) {
			return Optional.of(capabilityType.cast(this));
		}
		return delegate.getCapability(capabilityType);
	}

	@Override
	public void close() throws StorageException {
		delegate.close();
	}
}
