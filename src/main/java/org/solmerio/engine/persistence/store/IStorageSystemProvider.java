package org.solmerio.engine.persistence.store;

import java.util.List;
import java.util.Optional;

/** Provides the storage systems of the storage, by name. */
public interface IStorageSystemProvider {

	/** Opens the storage system of the given name, creating it if it does not exist. */
	IStorageSystem openStorageSystem(String name) throws StorageException;

	/** Removes the storage system of the given name with all its stores. */
	void removeStorageSystem(String name) throws StorageException;

	/** Returns the names of all storage systems. */
	List<String> getStorageSystemNames() throws StorageException;

	/** Returns the capability of the given type if the storage provides it. */
	default <T> Optional<T> getCapability(Class<T> capabilityType) {
		if (capabilityType.isInstance(this)) {
			return Optional.of(capabilityType.cast(this));
		}
		return Optional.empty();
	}

	/** Closes the storage, persisting all data. */
	void close() throws StorageException;
}
