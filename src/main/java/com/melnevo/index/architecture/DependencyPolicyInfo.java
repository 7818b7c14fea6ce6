package com.melnevo.index.architecture;

import java.awt.Point;
import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The assessment of a dependency policy (or of the dependencies between two components that no policy covers): the
 * type dependencies it governs, those that are tolerated, and the resulting assessment.
 */
@IndexValueClass
public class DependencyPolicyInfo implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The name of the depending component. */
	private final String from;

	/** The name of the component depended on. */
	private final String to;

	/** The type of policy or {@code null} if no policy covers the dependencies. */
	private final @Nullable EPolicyType policyType;

	/** The assessment. */
	private final @Nullable EAssessmentType assessmentType;

	/** The bend points of the policy's edge. */
	private final ArrayList<Point> points;

	/** The governed type dependencies. */
	private final ArrayList<TypeDependencyInfo> dependencies = new ArrayList<>();

	/** The tolerated type dependencies. */
	private final ArrayList<TypeDependencyInfo> toleratedDependencies = new ArrayList<>();

	/** Constructor. */
	public DependencyPolicyInfo(String from, String to, @Nullable EPolicyType policyType,
			@Nullable EAssessmentType assessmentType, List<Point> points) {
		this.from = from;
		this.to = to;
		this.policyType = policyType;
		this.assessmentType = assessmentType;
		this.points = new ArrayList<>(points);
	}

	/** Adds a governed type dependency. */
	public void addDependency(TypeDependencyInfo dependency) {
		dependencies.add(dependency);
	}

	/** Adds a tolerated type dependency. */
	public void addToleratedDependency(TypeDependencyInfo dependency) {
		toleratedDependencies.add(dependency);
	}

	/** Returns the name of the depending component. */
	public String getFrom() {
		return from;
	}

	/** Returns the name of the component depended on. */
	public String getTo() {
		return to;
	}

	/** Returns the type of policy or {@code null}. */
	public @Nullable EPolicyType getPolicyType() {
		return policyType;
	}

	/** Returns the assessment. */
	public @Nullable EAssessmentType getAssessmentType() {
		return assessmentType;
	}

	/** Returns the bend points of the policy's edge. */
	public List<Point> getPoints() {
		return points;
	}

	/** Returns the governed type dependencies. */
	public List<TypeDependencyInfo> getDependencies() {
		return dependencies;
	}

	/** Returns the tolerated type dependencies. */
	public List<TypeDependencyInfo> getToleratedDependencies() {
		return toleratedDependencies;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof DependencyPolicyInfo info && info.from.equals(from) && info.to.equals(to)
				&& info.policyType == policyType && info.assessmentType == assessmentType
				&& info.points.equals(points) && info.dependencies.equals(dependencies)
				&& info.toleratedDependencies.equals(toleratedDependencies);
	}

	@Override
	public int hashCode() {
		return Objects.hash(from, to, policyType, assessmentType, dependencies);
	}
}
