package com.melnevo.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** Caches the lookups of the files of types in a {@link TypeIndex}, e.g. for the files of one analysis step. */
public class TypeIndexCache {

	/** The index to look up. */
	private final TypeIndex typeIndex;

	/** The files of the types looked up so far. */
	private final Map<String, List<String>> filesByType = new HashMap<>();

	/** Constructor. */
	public TypeIndexCache(TypeIndex typeIndex) {
		this.typeIndex = typeIndex;
	}

	/** Returns for each type (in order) the files that contain it (empty for unknown types). */
	public List<List<String>> getFilesForTypes(Collection<String> typeNames) throws StorageException {
		List<String> missing = new ArrayList<>();
		for (String typeName : typeNames) {
			if (!filesByType.containsKey(typeName)) {
				missing.add(typeName);
			}
		}
		if (!missing.isEmpty()) {
			List<List<String>> files = typeIndex.getFilesForTypes(missing);
			for (int i = 0; i < missing.size(); i++) {
				filesByType.put(missing.get(i), files.get(i));
			}
		}
		List<List<String>> result = new ArrayList<>();
		typeNames.forEach(typeName -> result.add(filesByType.get(typeName)));
		return result;
	}
}
