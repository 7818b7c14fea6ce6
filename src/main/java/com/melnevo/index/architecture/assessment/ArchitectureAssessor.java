package com.melnevo.index.architecture.assessment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;

import com.melnevo.index.architecture.assessment.shared.Dependency;
import com.melnevo.index.architecture.assessment.shared.TypeDependency;
import com.melnevo.index.architecture.incremental.TypeComponentMapping;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.architecture.scope.Constraint;

/**
 * Lifts the type dependencies in the scope of an architecture to dependencies between components. Dependencies
 * within a component and between a component and its ancestors are not dependencies between components. Also counts
 * the type dependencies violating the architecture's constraints.
 */
public class ArchitectureAssessor {

	/** The architecture. */
	private final ArchitectureDefinition architecture;

	/** The type dependencies in scope: for each type, the types it depends on. */
	private final SetMap<String, String> scope;

	/** The mapping of types to components. */
	private final TypeComponentMapping typeComponentMapping;

	/** Constructor. */
	public ArchitectureAssessor(ArchitectureDefinition architecture, SetMap<String, String> scope,
			TypeComponentMapping typeComponentMapping) {
		this.architecture = architecture;
		this.scope = scope;
		this.typeComponentMapping = typeComponentMapping;
	}

	/** Returns the dependencies between components (and annotates the constraints with their violations). */
	public UnmodifiableList<Dependency> getAllDependencies() {
		Map<String, Dependency> dependencies = new LinkedHashMap<>();
		int[] constraintViolations = new int[architecture.getConstraints().size()];
		for (Map.Entry<String, Set<String>> entry : scope.entrySet()) {
			String fromType = entry.getKey();
			if (!architecture.isIncludedInScope(fromType)) {
				continue;
			}
			for (String toType : entry.getValue()) {
				if (fromType.equals(toType) || !architecture.isIncludedInScope(toType)) {
					continue;
				}
				for (int i = 0; i < constraintViolations.length; i++) {
					if (architecture.getConstraints().get(i).isViolatedBy(fromType, toType)) {
						constraintViolations[i]++;
					}
				}
				addDependencies(fromType, toType, dependencies);
			}
		}
		for (int i = 0; i < constraintViolations.length; i++) {
			Constraint constraint = architecture.getConstraints().get(i);
			constraint.setViolatingDependenciesCount(constraintViolations[i]);
		}
		return CollectionUtils.asUnmodifiable(dependencies.values().stream().toList());
	}

	private void addDependencies(String fromType, String toType, Map<String, Dependency> dependencies) {
		for (ComponentNode source : typeComponentMapping.getComponentsForType(fromType)) {
			for (ComponentNode target : typeComponentMapping.getComponentsForType(toType)) {
				if (source.isSelfOrAncestorOf(target) || target.isSelfOrAncestorOf(source)) {
					continue;
				}
				dependencies.computeIfAbsent(source.getName() + "\u0000" + target.getName(),
						key -> new Dependency(source, target)).addTypeDependency(new TypeDependency(fromType, toType));
			}
		}
	}
}
