package com.melnevo.service.architecture.dependency;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.index.dependencies.DependencyListIndex;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.TypeDependencyIndex;

/** Looks up the dependencies of a file with the places in the code where they occur. */
public final class ElementDependencyService {

	private ElementDependencyService() {
		// static helpers only
	}

	/**
	 * Returns the dependencies of the file: the files it depends on, or with {@code incoming} the files depending on
	 * it. Each occurrence of a dependency in the code yields one entry; a file dependency without type-level
	 * occurrence yields one entry without location.
	 */
	public static List<DependencyWithOccurrenceLocation> getDependenciesWithOccurrenceLocation(UniformPath uniformPath,
			boolean incoming, TypeDependencyIndex typeDependencyIndex, DependencyListIndex dependencyIndex,
			TypeIndex typeIndex, DependencyListIndex inverseDependencyIndex) throws StorageException {
		String path = uniformPath.toString();
		List<DependencyWithOccurrenceLocation> result = new ArrayList<>();
		Set<String> filesWithOccurrences = new HashSet<>();
		List<String> files;
		if (incoming) {
			files = inverseDependencyIndex.getDependencies(path);
			Set<String> types = new HashSet<>(typeIndex.getTypeNamesForFiles(List.of(path)).getFirst());
			for (String file : files) {
				for (TypeDependencies typeDependencies : typeDependencyIndex.getTypeDependencies(List.of(file))) {
					for (Map.Entry<String, List<ElementLocation>> entry : typeDependencies.getDependencyLocations()
							.entrySet()) {
						if (types.contains(entry.getKey())) {
							addOccurrences(file, entry.getValue(), result, filesWithOccurrences);
						}
					}
				}
			}
		} else {
			files = dependencyIndex.getDependencies(path);
			Set<String> fileSet = new HashSet<>(files);
			for (TypeDependencies typeDependencies : typeDependencyIndex.getTypeDependencies(List.of(path))) {
				for (Map.Entry<String, List<ElementLocation>> entry : typeDependencies.getDependencyLocations()
						.entrySet()) {
					for (String file : typeIndex.getFilesForTypes(List.of(entry.getKey())).getFirst()) {
						if (fileSet.contains(file)) {
							addOccurrences(file, entry.getValue(), result, filesWithOccurrences);
						}
					}
				}
			}
		}
		for (String file : files) {
			if (!filesWithOccurrences.contains(file)) {
				result.add(new DependencyWithOccurrenceLocation(file, null));
			}
		}
		return result;
	}

	/** Adds an entry for each of the locations. */
	private static void addOccurrences(String file, List<ElementLocation> locations,
			List<DependencyWithOccurrenceLocation> result, Set<String> filesWithOccurrences) {
		for (ElementLocation location : locations) {
			result.add(new DependencyWithOccurrenceLocation(file, location));
			filesWithOccurrences.add(file);
		}
	}

	/** A dependency to (or from) a file with the place in the code where it occurs. */
	public static class DependencyWithOccurrenceLocation {

		/** The file on the other end of the dependency. */
		private final String dependencyUniformPath;

		/** Where the dependency occurs in the code, if known. */
		private final @Nullable ElementLocation occurrenceLocation;

		/** Constructor. */
		public DependencyWithOccurrenceLocation(String dependencyUniformPath,
				@Nullable ElementLocation occurrenceLocation) {
			this.dependencyUniformPath = dependencyUniformPath;
			this.occurrenceLocation = occurrenceLocation;
		}

		/** Returns the file on the other end of the dependency. */
		public String getDependencyUniformPath() {
			return dependencyUniformPath;
		}

		/** Returns where the dependency occurs in the code, if known. */
		public @Nullable ElementLocation getOccurrenceLocation() {
			return occurrenceLocation;
		}
	}
}
