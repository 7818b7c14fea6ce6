package com.melnevo.index.architecture.incremental;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.melnevo.index.architecture.assessment.shared.Dependency;
import com.melnevo.index.architecture.assessment.shared.TypeDependency;

/** Collects the type dependencies between architecture components, keyed by source and target component. */
public class ComponentDependencyContainer {

	/** The dependencies by key. */
	private final Map<String, ComponentDependency> dependencies = new LinkedHashMap<>();

	/** Adds the type dependencies of the component dependencies. */
	public void addAll(List<Dependency> componentDependencies) {
		for (Dependency dependency : componentDependencies) {
			dependencies.computeIfAbsent(key(dependency.getSource().getName(), dependency.getTarget().getName()),
					key -> new ComponentDependency(dependency.getSource().getName(), dependency.getTarget().getName(),
							new LinkedHashSet<>()))
					.typeDependencies().addAll(dependency.getTypeDependencies());
		}
	}

	/** Returns the dependencies by key. */
	public Map<String, ComponentDependency> getDependencies() {
		return dependencies;
	}

	/** Returns the dependencies contained here but not in the other container (by key). */
	public Map<String, ComponentDependency> getRemovedComparedTo(ComponentDependencyContainer other) {
		Map<String, ComponentDependency> result = new LinkedHashMap<>(dependencies);
		result.keySet().removeAll(other.dependencies.keySet());
		return result;
	}

	private static String key(String source, String target) {
		return source + "->" + target;
	}

	/**
	 * The type dependencies from one component to another.
	 *
	 * @param sourceComponent
	 *            the name of the depending component
	 * @param targetComponent
	 *            the name of the component depended on
	 * @param typeDependencies
	 *            the type dependencies
	 */
	public record ComponentDependency(String sourceComponent, String targetComponent,
			Set<TypeDependency> typeDependencies) {
	}
}
