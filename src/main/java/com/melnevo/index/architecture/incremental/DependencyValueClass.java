package com.melnevo.index.architecture.incremental;

import java.io.Serial;
import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import com.melnevo.index.architecture.assessment.shared.Dependency;
import com.melnevo.index.architecture.assessment.shared.TypeDependency;

/** The stored form of a dependency between two architecture components: the names and the type dependencies. */
public class DependencyValueClass implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The name of the depending component. */
	private final String sourceComponent;

	/** The name of the component depended on. */
	private final String targetComponent;

	/** The type dependencies. */
	private final LinkedHashSet<TypeDependency> dependencies = new LinkedHashSet<>();

	/** Constructor. */
	public DependencyValueClass(Dependency dependency) {
		this.sourceComponent = dependency.getSource().getName();
		this.targetComponent = dependency.getTarget().getName();
		this.dependencies.addAll(dependency.getTypeDependencies());
	}

	/** Returns the name of the depending component. */
	public String getSourceComponent() {
		return sourceComponent;
	}

	/** Returns the name of the component depended on. */
	public String getTargetComponent() {
		return targetComponent;
	}

	/** Returns the type dependencies. */
	public Set<TypeDependency> getDependencies() {
		return dependencies;
	}

	/** Removes type dependencies. */
	public void removeTypeDependencies(Collection<TypeDependency> typeDependencies) {
		dependencies.removeAll(typeDependencies);
	}
}
