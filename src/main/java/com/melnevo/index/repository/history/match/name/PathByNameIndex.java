package com.melnevo.index.repository.history.match.name;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Stores for each element name (the last segment of a path) the paths of the repository's elements with that name,
 * so that history matching can find the candidates of a move by name.
 */
@Index(name = PathByNameIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class PathByNameIndex extends SerializationBasedValueIndexBase<HashSet<String>> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "path-by-name";

	/** Constructor. */
	public PathByNameIndex(IStore store) {
		super(store);
	}

	/** Returns the paths of the elements with the given name (empty if there are none). */
	public Set<String> getPaths(String elementName) throws StorageException {
		HashSet<String> paths = getValue(elementName);
		if (paths == null) {
			return new HashSet<>();
		}
		return paths;
	}

	/** Returns the paths of the elements having the same name as the given path, the path itself included. */
	public Set<String> getPathsWithSameName(String path) throws StorageException {
		return getPaths(UniformPathUtils.getElementName(path));
	}

	/** Adds the given paths and removes the removed paths. */
	public void update(Collection<String> addedPaths, Collection<String> removedPaths) throws StorageException {
		SetMap<String, String> added = groupByName(addedPaths);
		SetMap<String, String> removed = groupByName(removedPaths);
		Set<String> names = new HashSet<>(added.getKeys());
		names.addAll(removed.getKeys());
		List<String> nameList = CollectionUtils.sort(names);
		Map<String, HashSet<String>> stored = getValuesByKeys(nameList);

		PairList<String, HashSet<String>> toSet = new PairList<>();
		List<String> toRemove = new ArrayList<>();
		for (String name : nameList) {
			HashSet<String> paths = new HashSet<>(stored.getOrDefault(name, new HashSet<>()));
			paths.removeAll(removed.getCollectionOrEmpty(name));
			paths.addAll(added.getCollectionOrEmpty(name));
			if (paths.isEmpty()) {
				toRemove.add(name);
			} else {
				toSet.add(name, paths);
			}
		}
		setValues(toSet);
		removeValues(toRemove);
	}

	private static SetMap<String, String> groupByName(Collection<String> paths) {
		SetMap<String, String> byName = new SetMap<>();
		for (String path : paths) {
			byName.add(UniformPathUtils.getElementName(path), path);
		}
		return byName;
	}
}
