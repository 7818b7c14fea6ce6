package com.melnevo.index.architecture.incremental;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;

/** Stores for each architecture the components each type (or file) in its scope is mapped to. */
@Index(name = ArchitectureMappingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = ArrayList.class)
public class ArchitectureMappingIndex extends SerializationBasedValueIndexBase<ArrayList<String>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "architecture-mapping";

	/** Separates the architecture path and the type in keys. */
	private static final String SEPARATOR = "##";

	/** Constructor. */
	public ArchitectureMappingIndex(IStore store) {
		super(store);
	}

	/** Replaces the mapping of the architecture. */
	public void setMapping(String architecturePath, Map<String, ? extends Collection<String>> componentsByType)
			throws StorageException {
		removeMappings(List.of(architecturePath));
		PairList<String, ArrayList<String>> values = new PairList<>();
		componentsByType.forEach((type, components) -> values.add(architecturePath + SEPARATOR + type,
				new ArrayList<>(components)));
		setValues(values);
	}

	/** Removes the mappings of the given architectures. */
	public void removeMappings(Collection<String> architecturePaths) throws StorageException {
		List<String> prefixes = new ArrayList<>();
		for (String architecturePath : architecturePaths) {
			prefixes.add(architecturePath + SEPARATOR);
		}
		removeEntriesStartingWith(prefixes);
	}

	/** Returns the components of each type in the architecture's scope. */
	public Map<String, List<String>> getMapping(String architecturePath) throws StorageException {
		String prefix = architecturePath + SEPARATOR;
		Map<String, List<String>> result = new LinkedHashMap<>();
		for (ImmutablePair<String, ArrayList<String>> entry : getEntriesStartingWith(prefix)) {
			result.put(entry.getFirst().substring(prefix.length()), entry.getSecond());
		}
		return result;
	}
}
