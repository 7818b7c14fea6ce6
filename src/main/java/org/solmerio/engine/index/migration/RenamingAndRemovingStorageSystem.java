package org.solmerio.engine.index.migration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/**
 * Storage system that presents the stores of another storage system under the names they had before one storage
 * version: stores renamed in that version are opened under their new name, and data written to stores deleted in that
 * version is dropped.
 */
public class RenamingAndRemovingStorageSystem implements IStorageSystem {

	/** The new store names by old store name. */
	private final Map<String, String> storeRenames;

	/** The patterns of the names of deleted stores. */
	private final PatternList storeDeletionPatterns;

	/** The storage system holding the stores under their new names. */
	private final IStorageSystem delegate;

	/** Constructor. */
	public RenamingAndRemovingStorageSystem(Map<String, String> storeRenames, PatternList storeDeletionPatterns,
			IStorageSystem delegate) {
		this.storeRenames = storeRenames;
		this.storeDeletionPatterns = storeDeletionPatterns;
		this.delegate = delegate;
	}

	@Override
	public IStore openStore(String name) throws StorageException {
		if (storeDeletionPatterns.matchesAny(name)) {
			// the store no longer exists: whatever is written to it is discarded with the temporary store
			return new InMemoryStore();
		}
		return delegate.openStore(storeRenames.getOrDefault(name, name));
	}

	@Override
	public void removeStore(String name) throws StorageException {
		if (!storeDeletionPatterns.matchesAny(name)) {
			delegate.removeStore(storeRenames.getOrDefault(name, name));
		}
	}

	@Override
	public List<String> getStoreNames() throws StorageException {
		List<String> names = new ArrayList<>();
		for (String name : delegate.getStoreNames()) {
			names.add(storeRenames.entrySet().stream().filter(rename -> rename.getValue().equals(name))
					.map(Map.Entry::getKey).findFirst().orElse(name));
		}
		return names;
	}
}
