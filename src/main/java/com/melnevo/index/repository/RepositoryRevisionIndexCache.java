package com.melnevo.index.repository;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.cache.StorageCacheBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.FunctionWithException;

/** Caches the active revisions of each repository of a {@link RepositoryRevisionIndex}. */
public class RepositoryRevisionIndexCache extends StorageCacheBase {

	/** The active revisions by repository identifier. */
	private final Map<String, Set<String>> activeRevisionsByRepository = new HashMap<>();

	/**
	 * Returns the cached active revisions of the repository, loading them with the given loader (which receives the
	 * repository identifier) if they are not cached.
	 */
	public Set<String> getOrUpdateActiveRevisions(String repositoryIdentifier,
			FunctionWithException<Object, Set<String>, StorageException> loader) throws StorageException {
		Set<String> activeRevisions = activeRevisionsByRepository.get(repositoryIdentifier);
		if (activeRevisions == null) {
			activeRevisions = loader.apply(repositoryIdentifier);
			activeRevisionsByRepository.put(repositoryIdentifier, activeRevisions);
		}
		return activeRevisions;
	}

	@Override
	public void invalidateThreadSafe() {
		activeRevisionsByRepository.clear();
	}
}
