/*
 * Holds the result of an architecture assessment: the root component, orphans, dependency
 * policies, constraints with their violation counts, unsupported languages, and flags for how
 * dependencies and findings are treated. Instances are made only through the nested Builder, which
 * collects values in mutable collections. build passes the builder to the protected constructor,
 * which copies every collection, so later builder calls do not reach a built object.
 * getViolationCount combines the constraint violation counts with the untolerated dependencies of
 * invalid policies.
 */
package com.melnevo.index.architecture;

import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.architecture.EFindingCreationType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/** Wrapper class for the assessment of an architecture. */
@IndexValueClass
public class ArchitectureAssessmentInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The root component. */
	public final ArchitectureComponentInfo root;

	/** The orphans in this architecture assessment. */
	private final List<String> orphans;

	/** The policies with their assessment. */
	private final List<DependencyPolicyInfo> policies;

	/** Whether the dependencies in this architecture are file-based or type-based. */
	public final boolean fileBased;
	
	/** Whether the legacy code mapping is used in this architecture */
	public final boolean legacyCodeMapping;

	/** Whether the architecture only contains structure (no policies or constraints) */
	public final boolean structureOnly;

	/** Whether findings are created for conflicting, tolerated, or both types of dependencies. */
	public final EFindingCreationType findingCreation;

	/** Contains all constraints and their respective violation count. */
	private final List<ArchitectureConstraintInfo> constraints;

	/** Contains the name of languages that are not yet supported by the architecture analysis. */
	private final Set<String> unsupportedLanguages;

	/** Contains creation/modification information, if available. */
	private final @Nullable ArchitectureCreationModificationInfo creationModificationInfo;

	/**
	 * Throws a NullPointerException naming root or findingCreation when the builder left either
	 * one unset, because the Builder gives neither a default; creationModificationInfo may stay
	 * null.
	 */
	protected ArchitectureAssessmentInfo(Builder builder) {
		root = Objects.requireNonNull(builder.root, "root");
		orphans = new ArrayList<>(builder.orphans);
		policies = new ArrayList<>(builder.policies);
		fileBased = builder.fileBased;
		legacyCodeMapping = builder.legacyCodeMapping;
		structureOnly = builder.structureOnly;
		findingCreation = Objects.requireNonNull(builder.findingCreation, "findingCreation");
		constraints = new ArrayList<>(builder.constraints);
		unsupportedLanguages = new HashSet<>(builder.unsupportedLanguages);
		creationModificationInfo = builder.creationModificationInfo;
	}

	/** Returns the number of orphans in this architecture assessment. */
	public int orphanCount() {
		return orphans.size();
	}

	/** Returns the orphans in this architecture assessment. */
	public List<String> getOrphans() {
		return orphans;
	}

	/**
	 * Returns the number of violating dependencies: the constraint violations plus the non-tolerated dependencies of
	 * policies with an invalid assessment.
	 */
	public int getViolationCount() {
		// Example: constraints counting 3 and 2 violations give 5, and an INVALID policy with 4
		// dependencies, of which 1 is tolerated, adds 3 for a total of 8. Policies of any other
		// assessment type add nothing, and with no constraints and no policies the result is 0.
		int violations = 0;
		violations += constraints.stream().map(ArchitectureConstraintInfo::getViolatingDependenciesCount)
				.reduce(0, Integer::sum);
		for (DependencyPolicyInfo policy : policies) {
			if (policy.getAssessmentType() == EAssessmentType.INVALID) {
				// Tolerated dependencies are copied into a HashSet so that each membership test in
				// the filter below is a hash lookup rather than a scan of the list.
				Set<TypeDependencyInfo> toleratedDependencies = new HashSet<>(policy.getToleratedDependencies());
				violations += policy.getDependencies().stream()
						.filter(typeDependencyInfo -> !toleratedDependencies.contains(typeDependencyInfo))
						.count();
			}
		}
		return violations;
	}

	/** @return whether the findings are created for conflicting or tolerated dependencies or both */
	public EFindingCreationType getFindingCreation() {
		return findingCreation;
	}

	public List<DependencyPolicyInfo> getPolicies() {
		return CollectionUtils.asUnmodifiable(policies);
	}

	public ArchitectureComponentInfo getRoot() {
		return root;
	}

	public UnmodifiableList<ArchitectureConstraintInfo> getConstraints() {
		return CollectionUtils.asUnmodifiable(constraints);
	}

	public UnmodifiableSet<String> getUnsupportedLanguages() {
		return CollectionUtils.asUnmodifiable(unsupportedLanguages);
	}

	public @Nullable ArchitectureCreationModificationInfo getCreationModificationInfo() {
		return creationModificationInfo;
	}

	/**
	 * equals and hashCode use the same seven fields, so equal instances hash alike.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ArchitectureAssessmentInfo that = (ArchitectureAssessmentInfo) o;
		return fileBased == that.fileBased && Objects.equals(root, that.root) && Objects.equals(orphans, that.orphans)
				&& Objects.equals(policies, that.policies) && findingCreation == that.findingCreation
				&& Objects.equals(constraints, that.constraints) && Objects.equals(unsupportedLanguages, that.unsupportedLanguages);
	}

	@Override
	public int hashCode() {
		return Objects.hash(root, orphans, policies, fileBased, findingCreation, constraints, unsupportedLanguages);
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Collects the values for one ArchitectureAssessmentInfo. build may be called more than once,
	 * and each call copies the current collections into a new instance.
	 */
	public static class Builder {

		/**
		 * root and findingCreation have no default and must be set before build; the collections
		 * start empty and the booleans start false.
		 */
		private ArchitectureComponentInfo root;
		private List<String> orphans = new ArrayList<>();
		private List<DependencyPolicyInfo> policies = new ArrayList<>();
		private boolean fileBased;
		private boolean legacyCodeMapping;
		private boolean structureOnly;
		private EFindingCreationType findingCreation;
		private List<ArchitectureConstraintInfo> constraints = new ArrayList<>();
		private Set<String> unsupportedLanguages = new HashSet<>();
		private ArchitectureCreationModificationInfo creationModificationInfo;

		/**
		 * Protected constructors let only this package and subclasses create a builder directly;
		 * other code calls ArchitectureAssessmentInfo.builder().
		 */
		protected Builder() {
		}

		/**
		 * Copies the collections of the given instance, so changes made through this builder leave
		 * that instance untouched; root, findingCreation and creationModificationInfo are shared
		 * by reference.
		 */
		protected Builder(ArchitectureAssessmentInfo architectureAssessmentInfo) {
			this.root = architectureAssessmentInfo.root;
			this.orphans = new ArrayList<>(architectureAssessmentInfo.orphans);
			this.policies = new ArrayList<>(architectureAssessmentInfo.policies);
			this.fileBased = architectureAssessmentInfo.fileBased;
			this.legacyCodeMapping = architectureAssessmentInfo.legacyCodeMapping;
			this.structureOnly = architectureAssessmentInfo.structureOnly;
			this.findingCreation = architectureAssessmentInfo.findingCreation;
			this.constraints = new ArrayList<>(architectureAssessmentInfo.constraints);
			this.unsupportedLanguages = new HashSet<>(architectureAssessmentInfo.unsupportedLanguages);
			this.creationModificationInfo = architectureAssessmentInfo.creationModificationInfo;
		}

		public Builder withRoot(ArchitectureComponentInfo root) {
			this.root = root;
			return this;
		}

		/**
		 * Appends to the orphans already collected instead of replacing them, so repeated calls
		 * accumulate and duplicates are kept.
		 */
		public Builder withOrphans(Collection<String> orphans) {
			this.orphans.addAll(orphans);
			return this;
		}

		/**
		 * Policies and constraints are added one per call, in call order, which is the order kept
		 * in the built instance.
		 */
		public Builder withPolicy(DependencyPolicyInfo policy) {
			this.policies.add(policy);
			return this;
		}

		public Builder withFileBased(boolean fileBased) {
			this.fileBased = fileBased;
			return this;
		}

		public Builder withLegacyCodeMapping(boolean legacyCodeMapping) {
			this.legacyCodeMapping = legacyCodeMapping;
			return this;
		}

		public Builder withStructureOnly(boolean structureOnly) {
			this.structureOnly = structureOnly;
			return this;
		}

		public Builder withFindingCreation(EFindingCreationType findingCreation) {
			this.findingCreation = findingCreation;
			return this;
		}

		public Builder withConstraint(ArchitectureConstraintInfo constraint) {
			this.constraints.add(constraint);
			return this;
		}

		/**
		 * Adds to a set, so a language given twice, within one call or across calls, is stored
		 * once.
		 */
		public Builder withUnsupportedLanguages(Collection<String> unsupportedLanguages) {
			this.unsupportedLanguages.addAll(unsupportedLanguages);
			return this;
		}

		public Builder withCreationModificationInfo(ArchitectureCreationModificationInfo creationModificationInfo) {
			this.creationModificationInfo = creationModificationInfo;
			return this;
		}

		public ArchitectureAssessmentInfo build() {
			return new ArchitectureAssessmentInfo(this);
		}
	}
}
