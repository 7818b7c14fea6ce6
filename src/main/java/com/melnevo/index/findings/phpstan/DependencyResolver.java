package com.melnevo.index.findings.phpstan;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.TypeDependencyIndex;
import com.melnevo.index.resource.TokenElementIndex;

/**
 * Determines the files PHPStan needs in addition to the analyzed ones to resolve the types they use: the files
 * defining the types the analyzed files depend on, transitively (e.g. super classes of used classes).
 */
public class DependencyResolver {

	/** The maximum number of additional files, to keep the analysis of small changes small. */
	private static final int MAX_ADDITIONAL_FILES = 2000;

	private final TypeIndex typeIndex;

	private final TypeDependencyIndex typeDependencyIndex;

	private final TokenElementIndex contentIndex;

	public DependencyResolver(TypeIndex typeIndex, TypeDependencyIndex typeDependencyIndex,
			TokenElementIndex contentIndex) {
		this.typeIndex = typeIndex;
		this.typeDependencyIndex = typeDependencyIndex;
		this.contentIndex = contentIndex;
	}

	/**
	 * Returns the existing files (not among the analyzed ones) that define types the analyzed files depend on,
	 * transitively.
	 */
	public List<String> getAdditionalReferencedFiles(Collection<String> analyzedFiles) throws StorageException {
		Set<String> visited = new LinkedHashSet<>(analyzedFiles);
		Set<String> additional = new LinkedHashSet<>();
		Deque<String> toVisit = new ArrayDeque<>(analyzedFiles);
		while (!toVisit.isEmpty() && additional.size() < MAX_ADDITIONAL_FILES) {
			List<String> batch = new ArrayList<>();
			while (!toVisit.isEmpty() && batch.size() < 500) {
				batch.add(toVisit.poll());
			}
			Set<String> referencedTypes = new LinkedHashSet<>();
			for (TypeDependencies dependencies : typeDependencyIndex.getTypeDependencies(batch)) {
				referencedTypes.addAll(dependencies.getDependencies());
			}
			if (referencedTypes.isEmpty()) {
				continue;
			}
			List<String> candidates = new ArrayList<>();
			for (List<String> files : typeIndex.getFilesForTypes(referencedTypes)) {
				if (files == null) {
					continue;
				}
				for (String file : files) {
					if (visited.add(file)) {
						candidates.add(file);
					}
				}
			}
			if (candidates.isEmpty()) {
				continue;
			}
			Set<String> existing = contentIndex.getContainedUniformPaths(candidates);
			for (String file : candidates) {
				if (existing.contains(file) && additional.size() < MAX_ADDITIONAL_FILES) {
					additional.add(file);
					toVisit.add(file);
				}
			}
		}
		return new ArrayList<>(additional);
	}
}
