package com.melnevo.index.architecture.incremental;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.index.dependencies.ProjectModule;
import com.melnevo.index.dependencies.ProjectModuleIndex;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.TypeDependencyIndex;

/**
 * Computes the dependencies between files in the scope of file-based architectures: a file depends on the files
 * declaring the types its types depend on. If several files declare a type, those in the same project module are
 * preferred. Types no file declares (third-party types) are kept as they are.
 */
public class FileDependencyCalculator {

	/** The type dependencies by file. */
	private final TypeDependencyIndex typeDependencyIndex;

	/** The types by file. */
	private final TypeIndex typeIndex;

	/** The project modules. */
	private final ProjectModuleIndex projectModuleIndex;

	/** Constructor. */
	public FileDependencyCalculator(TypeDependencyIndex typeDependencyIndex, TypeIndex typeIndex,
			ProjectModuleIndex projectModuleIndex) {
		this.typeDependencyIndex = typeDependencyIndex;
		this.typeIndex = typeIndex;
		this.projectModuleIndex = projectModuleIndex;
	}

	/** Returns for each file the files (or third-party types) it depends on with the locations. */
	public Map<String, ListMap<String, ElementLocation>> createDependencies(
			PairList<String, ArrayList<TypeDependencies>> typeDependenciesByPath) throws StorageException {
		Map<String, ListMap<String, ElementLocation>> result = new LinkedHashMap<>();
		for (int i = 0; i < typeDependenciesByPath.size(); i++) {
			String uniformPath = typeDependenciesByPath.getFirst(i);
			ProjectModule module = projectModuleIndex.getModuleForFile(uniformPath);
			ListMap<String, ElementLocation> dependencies = result.computeIfAbsent(uniformPath, key -> new ListMap<>());
			for (TypeDependencies typeDependencies : typeDependenciesByPath.getSecond(i)) {
				Map<String, List<ElementLocation>> locations = typeDependencies.getDependencyLocations();
				List<String> types = new ArrayList<>(locations.keySet());
				List<List<String>> files = typeIndex.getFilesForTypes(types);
				for (int j = 0; j < types.size(); j++) {
					for (String target : selectFiles(types.get(j), files.get(j), module)) {
						if (!target.equals(uniformPath)) {
							dependencies.addAll(target, locations.get(types.get(j)));
						}
					}
				}
			}
		}
		return result;
	}

	/** Selects the files of the type: the type itself if none declares it, else preferably those of the module. */
	private List<String> selectFiles(String type, List<String> files, ProjectModule module) throws StorageException {
		if (files.isEmpty()) {
			return List.of(type);
		}
		if (module == null || files.size() == 1) {
			return files;
		}
		List<String> sameModule = new ArrayList<>();
		for (String file : files) {
			if (Objects.equals(projectModuleIndex.getModuleForFile(file), module)) {
				sameModule.add(file);
			}
		}
		return sameModule.isEmpty() ? files : sameModule;
	}

	/** Returns the third-party types (which no project file declares) the given files depend on. */
	public List<String> getThirdPartyDependencies(List<String> uniformPaths) throws StorageException {
		return new TypeDependencyCalculator(typeDependencyIndex, typeIndex).getThirdPartyDependencies(uniformPaths);
	}
}
