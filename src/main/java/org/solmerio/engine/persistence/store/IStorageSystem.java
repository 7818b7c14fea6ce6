package org.solmerio.engine.persistence.store;

import java.util.List;

/** A named collection of stores, e.g. all stores of one project. */
public interface IStorageSystem {

	/** Opens the store of the given name, creating it if it does not exist. */
	IStore openStore(String name) throws StorageException;

	/** Removes the store of the given name with all its entries. */
	void removeStore(String name) throws StorageException;

	/** Returns the names of the stores that were opened in this storage system and not removed. */
	List<String> getStoreNames() throws StorageException;
}
