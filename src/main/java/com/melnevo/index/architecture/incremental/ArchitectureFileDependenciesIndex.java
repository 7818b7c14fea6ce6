package com.melnevo.index.architecture.incremental;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/** Holds the dependencies between files in the scope of file-based architectures. */
@Index(name = ArchitectureFileDependenciesIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = ListMap.class)
public class ArchitectureFileDependenciesIndex extends ArchitectureDependenciesIndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "architecture-file-dependencies";

	/** Constructor. */
	public ArchitectureFileDependenciesIndex(IStore store) {
		super(store);
	}

	/**
	 * Removes the dependencies of the given files, and the given files as targets of the other files: a file using a
	 * type declared in several files depends on each of them, and a deleted one is no target any more.
	 */
	@Override
	public void removeDependencies(Collection<String> keys) throws StorageException {
		if (keys.isEmpty()) {
			return;
		}
		super.removeDependencies(keys);
		Set<String> files = new HashSet<>(keys);
		PairList<String, ListMap<String, ElementLocation>> reduced = new PairList<>();
		for (ImmutablePair<String, ListMap<String, ElementLocation>> entry : getAllEntries()) {
			List<String> deleted = entry.getSecond().getKeys().stream().filter(files::contains).toList();
			if (!deleted.isEmpty()) {
				deleted.forEach(entry.getSecond()::removeCollection);
				reduced.add(entry.getFirst(), entry.getSecond());
			}
		}
		setValues(reduced);
	}
}
