package com.melnevo.index.architecture.assessment.shared;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.melnevo.index.architecture.scope.ComponentNode;

/** The dependency of one architecture component on another, made up of the type dependencies between them. */
public class Dependency {

	/** The depending component. */
	private final ComponentNode source;

	/** The component depended on. */
	private final ComponentNode target;

	/** The type dependencies making up the dependency. */
	private final Set<TypeDependency> typeDependencies = new LinkedHashSet<>();

	/** Constructor. */
	public Dependency(ComponentNode source, ComponentNode target) {
		this.source = source;
		this.target = target;
	}

	/** Returns the depending component. */
	public ComponentNode getSource() {
		return source;
	}

	/** Returns the component depended on. */
	public ComponentNode getTarget() {
		return target;
	}

	/** Adds a type dependency. */
	public void addTypeDependency(TypeDependency typeDependency) {
		typeDependencies.add(typeDependency);
	}

	/** Returns the type dependencies. */
	public List<TypeDependency> getTypeDependencies() {
		return new ArrayList<>(typeDependencies);
	}

	@Override
	public String toString() {
		return source.getName() + " -> " + target.getName() + " " + typeDependencies;
	}
}
