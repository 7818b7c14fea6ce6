package com.melnevo.index.architecture.incremental;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.ListMap;

import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.TypeDependencyIndex;

/** Computes the dependencies between types in the scope of type-based architectures. */
public class TypeDependencyCalculator {

	/** The type dependencies by file. */
	private final TypeDependencyIndex typeDependencyIndex;

	/** The types by file. */
	private final TypeIndex typeIndex;

	/** Constructor. */
	public TypeDependencyCalculator(TypeDependencyIndex typeDependencyIndex, TypeIndex typeIndex) {
		this.typeDependencyIndex = typeDependencyIndex;
		this.typeIndex = typeIndex;
	}

	/** Returns for each depending type the types it depends on with the locations. */
	public Map<String, ListMap<String, ElementLocation>> createDependencies(List<TypeDependencies> dependencies) {
		Map<String, ListMap<String, ElementLocation>> result = new LinkedHashMap<>();
		for (TypeDependencies typeDependencies : dependencies) {
			ListMap<String, ElementLocation> locations = result.computeIfAbsent(typeDependencies.getType(),
					key -> new ListMap<>());
			typeDependencies.getDependencyLocations().forEach(locations::addAll);
		}
		return result;
	}

	/**
	 * Returns for each depending type of the dependencies read from the given files the types it depends on with the
	 * locations. A type declared in several files (partial classes, ABAP class and function group includes) gets those
	 * of its other files too: the files the type index names for it and those of the locations stored for it. The
	 * locations stored from the given files go from the index, also from the types these files no longer declare, and
	 * so do the entries holding no location of the types no file declares any more (deleted or renamed types).
	 */
	public Map<String, ListMap<String, ElementLocation>> createDependencies(List<TypeDependencies> dependencies,
			Collection<String> uniformPaths, ArchitectureTypeDependenciesIndex storedDependencies)
			throws StorageException {
		Set<String> types = new HashSet<>(CollectionUtils.map(dependencies, TypeDependencies::getType));
		Set<String> otherFiles = new HashSet<>();
		typeIndex.getFilesForTypes(types).forEach(otherFiles::addAll);
		storedDependencies.getValuesByKeys(types).values().forEach(
				stored -> stored.getValues().forEach(location -> otherFiles.add(location.getUniformPath())));
		otherFiles.removeAll(uniformPaths);
		storedDependencies.removeValues(getUndeclaredTypes(storedDependencies.removeLocations(uniformPaths)));
		List<TypeDependencies> allDependencies = new ArrayList<>(dependencies);
		for (TypeDependencies otherDependencies : typeDependencyIndex.getTypeDependencies(new ArrayList<>(otherFiles))) {
			if (types.contains(otherDependencies.getType())) {
				allDependencies.add(otherDependencies);
			}
		}
		return createDependencies(allDependencies);
	}

	/**
	 * Returns those of the types no file declares: the type index names no file for them and no file's type
	 * dependencies are theirs (the type dependencies are read only if the type index names no file for some type).
	 */
	private List<String> getUndeclaredTypes(List<String> types) throws StorageException {
		List<List<String>> files = typeIndex.getFilesForTypes(types);
		Set<String> undeclared = new HashSet<>();
		for (int i = 0; i < types.size(); i++) {
			if (files.get(i).isEmpty()) {
				undeclared.add(types.get(i));
			}
		}
		if (!undeclared.isEmpty()) {
			for (ImmutablePair<String, ArrayList<TypeDependencies>> entry : typeDependencyIndex.getAllTypeDependencies()) {
				entry.getSecond().forEach(declared -> undeclared.remove(declared.getType()));
			}
		}
		return new ArrayList<>(undeclared);
	}

	/**
	 * Returns the third-party types the given files depend on, i.e. the types they depend on that no file of the
	 * project declares.
	 */
	public List<String> getThirdPartyDependencies(List<String> uniformPaths) throws StorageException {
		Set<String> dependedOn = new LinkedHashSet<>();
		for (TypeDependencies dependencies : typeDependencyIndex.getTypeDependencies(uniformPaths)) {
			dependedOn.addAll(dependencies.getDependencies());
		}
		List<String> types = new ArrayList<>(dependedOn);
		List<List<String>> files = typeIndex.getFilesForTypes(types);
		List<String> result = new ArrayList<>();
		for (int i = 0; i < types.size(); i++) {
			if (files.get(i).isEmpty()) {
				result.add(types.get(i));
			}
		}
		return result;
	}
}
