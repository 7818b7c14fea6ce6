package org.solmerio.engine.index.core;

import java.util.List;
import java.util.Optional;

import com.melnevo.index.resource.path_lookup.PathLookupOptions;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Interface to find matching paths in a lookup table.
 */
public interface IMatchingPathsLookup {

	/** Looks up a path in the lookup table. */
	Optional<Pair<String, List<String>>> lookupPath(String path) throws StorageException;

	/** Looks up the best matching path in the lookup table. */
	Optional<String> lookupBestPath(String path) throws StorageException;

	/** Looks up the best matching path among the candidates that pass the options' plausibility check. */
	Optional<String> lookupBestPath(String path, PathLookupOptions options) throws StorageException;
}
