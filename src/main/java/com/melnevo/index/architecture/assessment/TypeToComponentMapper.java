package com.melnevo.index.architecture.assessment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;

import com.google.common.collect.Lists;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ComponentNode;

/**
 * Maps types (or files, for file-based architectures) to the components of an architecture. A type belongs to a
 * component if one of its include patterns matches the type completely, none of its exclude patterns does, and the
 * type does not belong to one of the components it excludes. Of nested components, only the innermost matching one
 * gets the type. A type may belong to several components that are not nested (an overlap).
 */
public class TypeToComponentMapper {

	/** The number of types mapped by one parallel task. */
	private static final int CHUNK_SIZE = 2000;

	/** The architecture. */
	private final ArchitectureDefinition architecture;

	/** The executor for mapping in parallel. */
	private final IParallelTaskExecutor parallelTaskExecutor;

	/** The result of the last mapping. */
	private MappingResult lastResult = new MappingResult(new HashMap<>());

	/** Constructor. */
	public TypeToComponentMapper(ArchitectureDefinition architecture, IParallelTaskExecutor parallelTaskExecutor) {
		this.architecture = architecture;
		this.parallelTaskExecutor = parallelTaskExecutor;
	}

	/** Maps the types to components. */
	public MappingResult map(Collection<String> types) {
		List<String> distinctTypes = new ArrayList<>(new LinkedHashSet<>(types));
		List<Callable<Map<String, Set<ComponentNode>>>> tasks = new ArrayList<>();
		for (List<String> chunk : Lists.partition(distinctTypes, CHUNK_SIZE)) {
			tasks.add(() -> mapTypes(chunk));
		}
		Map<String, Set<ComponentNode>> componentsByType;
		try {
			componentsByType = parallelTaskExecutor.executeInParallelAndCombine(tasks,
					Collectors.reducing(new HashMap<>(), (first, second) -> {
						Map<String, Set<ComponentNode>> combined = new HashMap<>(first);
						combined.putAll(second);
						return combined;
					}));
		} catch (ExecutionException e) {
			throw new IllegalStateException("Mapping types to components failed: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Mapping types to components was interrupted.", e);
		}
		lastResult = new MappingResult(componentsByType);
		return lastResult;
	}

	/** Returns the result of the last mapping. */
	public MappingResult getLastMappingResult() {
		return lastResult;
	}

	private Map<String, Set<ComponentNode>> mapTypes(List<String> types) {
		Map<String, Set<ComponentNode>> result = new HashMap<>();
		List<ComponentNode> components = architecture.getAllComponents();
		for (String type : types) {
			result.put(type, mapType(type, components));
		}
		return result;
	}

	private Set<ComponentNode> mapType(String type, List<ComponentNode> components) {
		Set<ComponentNode> matching = new LinkedHashSet<>();
		for (ComponentNode component : components) {
			if (matches(component.getIncludePatterns(), type) && !matches(component.getExcludePatterns(), type)) {
				matching.add(component);
			}
		}
		Set<ComponentNode> excluded = new LinkedHashSet<>();
		for (ComponentNode component : matching) {
			for (String excludedName : component.getExcludedComponents()) {
				ComponentNode excludedComponent = architecture.getComponentByName(excludedName);
				if (excludedComponent != null && matching.contains(excludedComponent)) {
					excluded.add(component);
				}
			}
		}
		matching.removeAll(excluded);
		return CollectionUtils.filterToSet(matching, component -> matching.stream()
				.noneMatch(other -> other != component && component.isSelfOrAncestorOf(other)));
	}

	private static boolean matches(List<Pattern> patterns, String type) {
		return patterns.stream().anyMatch(pattern -> pattern.matcher(type).matches());
	}

	/** The result of mapping types to components. */
	public static class MappingResult {

		/** The components of each mapped type (empty for unmapped types). */
		private final Map<String, Set<ComponentNode>> componentsByType;

		/** Constructor. */
		public MappingResult(Map<String, Set<ComponentNode>> componentsByType) {
			this.componentsByType = componentsByType;
		}

		/** Returns the components the type is mapped to (empty if none). */
		public Set<ComponentNode> getMappedComponentsForType(String type) {
			return componentsByType.getOrDefault(type, Set.of());
		}

		/** Returns all mapped (and unmapped) types. */
		public Set<String> getTypes() {
			return componentsByType.keySet();
		}

		/** Returns the types mapped to no component. */
		public Set<String> getUnmappedTypes() {
			return componentsByType.entrySet().stream().filter(entry -> entry.getValue().isEmpty())
					.map(Map.Entry::getKey).collect(Collectors.toCollection(TreeSet::new));
		}
	}
}
