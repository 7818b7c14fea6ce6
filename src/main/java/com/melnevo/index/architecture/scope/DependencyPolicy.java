package com.melnevo.index.architecture.scope;

import java.awt.Point;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.architecture.EPolicyType;

import com.melnevo.index.architecture.assessment.shared.TypeDependency;

/**
 * A policy for the dependencies from one component to another: allowed, denied or tolerated. Type dependencies
 * listed as tolerated are accepted even where the policy denies. Policies without type are created by the
 * assessment for dependencies that no policy covers. The assessment annotates each policy with the type dependencies
 * it governs and the resulting assessment.
 */
public class DependencyPolicy {

	/** The depending component. */
	private final ComponentNode source;

	/** The component depended on. */
	private final ComponentNode target;

	/** The type of policy or {@code null} for implicit policies. */
	private final @Nullable EPolicyType policyType;

	/** The bend points of the policy's edge in the diagram. */
	private final List<Point> points;

	/** The tolerated type dependencies. */
	private final Set<TypeDependency> toleratedTypeDependencies = new LinkedHashSet<>();

	/** The type dependencies governed by the policy, as found by the assessment. */
	private final Set<TypeDependency> dependencies = new LinkedHashSet<>();

	/** The assessment of the governed dependencies. */
	private @Nullable EAssessmentType assessmentType;

	/** Constructor. */
	public DependencyPolicy(ComponentNode source, ComponentNode target, @Nullable EPolicyType policyType,
			List<Point> points) {
		this.source = source;
		this.target = target;
		this.policyType = policyType;
		this.points = new ArrayList<>(points);
		if (policyType != null) {
			this.assessmentType = policyType.getAssessmentType();
		}
	}

	/** Returns the depending component. */
	public ComponentNode getSource() {
		return source;
	}

	/** Returns the component depended on. */
	public ComponentNode getTarget() {
		return target;
	}

	/** Returns the type of policy or {@code null} for implicit policies. */
	public @Nullable EPolicyType getPolicyType() {
		return policyType;
	}

	/** Returns the bend points of the policy's edge. */
	public List<Point> getPoints() {
		return points;
	}

	/** Adds a tolerated type dependency. */
	public void addToleratedTypeDependency(TypeDependency typeDependency) {
		toleratedTypeDependencies.add(typeDependency);
	}

	/** Returns the tolerated type dependencies. */
	public Set<TypeDependency> getToleratedTypeDependencies() {
		return toleratedTypeDependencies;
	}

	/** Registers the policy with its source and target components. */
	public void registerWithComponents() {
		source.addOutgoingPolicy(this);
		target.addIncomingPolicy(this);
	}

	/** Adds a type dependency governed by this policy. */
	public void addDependency(TypeDependency typeDependency) {
		dependencies.add(typeDependency);
	}

	/** Returns the type dependencies governed by this policy. */
	public Set<TypeDependency> getDependencies() {
		return dependencies;
	}

	/** Returns the assessment of the governed dependencies. */
	public @Nullable EAssessmentType getAssessmentType() {
		return assessmentType;
	}

	/** Sets the assessment of the governed dependencies. */
	public void setAssessmentType(@Nullable EAssessmentType assessmentType) {
		this.assessmentType = assessmentType;
	}

	/** Returns whether the type dependency is tolerated by this policy. */
	public boolean isTolerated(TypeDependency typeDependency) {
		return toleratedTypeDependencies.contains(typeDependency);
	}

	@Override
	public String toString() {
		return source.getName() + " -" + policyType + "-> " + target.getName();
	}
}
