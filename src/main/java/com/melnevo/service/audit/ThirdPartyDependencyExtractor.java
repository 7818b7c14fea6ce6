package com.melnevo.service.audit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.index.dependencies.DependencyListIndex;

/**
 * Extracts the 3rd-party dependencies of the files of a project: the dependencies of the architecture analysis (with
 * "Include 3rd-party dependencies" set) that are no file of the project, i.e. the names of the types, packages or
 * modules that the project uses from outside. The names are cropped to a package depth (their first segments, split
 * at dots).
 */
public class ThirdPartyDependencyExtractor {

	/** The storage of the project. */
	private final ProjectStorageSystem storageSystem;

	/** How the dependencies are read. */
	private final HistoryAccessOption historyAccessOption;

	/** The only dependency (and those below it) to extract, empty or {@code null} for all. */
	private final @Nullable String selectedDependency;

	/** The number of segments the names are cropped to, not positive for the whole names. */
	private final int packageDepth;

	/** Constructor. */
	public ThirdPartyDependencyExtractor(ProjectStorageSystem storageSystem, HistoryAccessOption historyAccessOption,
			@Nullable String selectedDependency, int packageDepth) {
		this.storageSystem = storageSystem;
		this.historyAccessOption = historyAccessOption;
		this.selectedDependency = selectedDependency;
		this.packageDepth = packageDepth;
	}

	/** Returns the (cropped) 3rd-party dependencies of all files. */
	public Set<String> retrieveAllDependencies() throws StorageException {
		Set<String> dependencies = new HashSet<>();
		retrieveDependenciesByFile().values().forEach(dependencies::addAll);
		return dependencies;
	}

	/** Returns the (cropped) 3rd-party dependencies of the files that have any, sorted per file. */
	public Map<String, Set<String>> retrieveDependenciesByFile() throws StorageException {
		PairList<String, ArrayList<String>> dependenciesByFile = storageSystem
				.openProjectIndex(DependencyListIndex.class, "dependencies", historyAccessOption).getAllDependencies();
		Set<String> files = new HashSet<>(dependenciesByFile.extractFirstList());
		Map<String, Set<String>> result = new HashMap<>();
		for (int i = 0; i < dependenciesByFile.size(); i++) {
			for (String dependency : dependenciesByFile.getSecond(i)) {
				if (!files.contains(dependency) && isSelected(dependency)) {
					result.computeIfAbsent(dependenciesByFile.getFirst(i), file -> new TreeSet<>())
							.add(crop(dependency));
				}
			}
		}
		return result;
	}

	/** Returns whether the dependency is the selected one or lies below it (or all are selected). */
	private boolean isSelected(String dependency) {
		return StringUtils.isEmpty(selectedDependency) || dependency.equals(selectedDependency)
				|| dependency.startsWith(selectedDependency + ".");
	}

	/** Returns the first segments of the dependency name, as many as the package depth. */
	private String crop(String dependency) {
		String[] segments = dependency.split("\\.");
		if (packageDepth <= 0 || segments.length <= packageDepth) {
			return dependency;
		}
		return String.join(".", Arrays.copyOf(segments, packageDepth));
	}
}
