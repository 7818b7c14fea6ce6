/*
 * Turns an annotated architecture into its stored assessment: the component tree is copied
 * recursively with the architecture itself as root, policies and constraints are flattened into
 * info objects, and every type is paired with the file the lookup returns for it. The lookup is
 * the only source of files, so it is asked for each type that components and policy dependencies
 * name. The project languages outside the supported set are recorded by their readable names.
 */
package com.melnevo.index.architecture;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.index.architecture.assessment.shared.TypeDependency;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.architecture.scope.Constraint;
import com.melnevo.index.architecture.scope.DependencyPolicy;
import com.melnevo.index.configuration.ArchitectureAnalysisConfiguration;

import eu.galriro.check.framework.scanner.ELanguage;

/** Converts an assessed (annotated) architecture into the stored form of its assessment. */
public final class ArchitectureAssessmentInfoUtils {

	private ArchitectureAssessmentInfoUtils() {
		// Any attempt to create an instance fails with this exception.
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Converts the annotated architecture. The files of types are found with the lookup; the project languages the
	 * architecture analysis does not support are listed.
	 */
	public static ArchitectureAssessmentInfo convertToAssessmentInfo(ArchitectureDefinition architecture,
			ITypeToFileLookup typeToFileLookup, Set<ELanguage> projectLanguages) {
		ArchitectureAssessmentInfo.Builder builder = ArchitectureAssessmentInfo.builder()
				.withRoot(convertComponent(architecture, typeToFileLookup)).withOrphans(architecture.getOrphans())
				.withFileBased(architecture.isFileBased()).withLegacyCodeMapping(architecture.isLegacyCodeMapping())
				.withStructureOnly(architecture.isStructureOnly())
				.withFindingCreation(architecture.getFindingCreation())
				.withCreationModificationInfo(architecture.getCreationAndModificationInfo());
		// Structure-only architectures store no policies at all, but the constraints below are
		// stored in either case.
		if (!architecture.isStructureOnly()) {
			for (DependencyPolicy policy : architecture.getAllPolicies()) {
				// A policy is dropped only when it has neither a type nor any dependency; for
				// example, a policy with a null type but two dependencies is kept.
				if (policy.getPolicyType() != null || !policy.getDependencies().isEmpty()) {
					builder.withPolicy(convertPolicy(policy, typeToFileLookup));
				}
			}
		}
		for (Constraint constraint : architecture.getConstraints()) {
			builder.withConstraint(new ArchitectureConstraintInfo(constraint.getSourcePattern(),
					constraint.getTargetPattern(), constraint.getViolatingDependenciesCount()));
		}
		// The TreeSet sorts the names and removes duplicates, so the stored set does not depend on
		// the iteration order of the given languages.
		Set<String> unsupportedLanguages = new TreeSet<>();
		for (ELanguage language : projectLanguages) {
			if (!ArchitectureAnalysisConfiguration.SUPPORTED_LANGUAGES.contains(language)) {
				unsupportedLanguages.add(language.getReadableName());
			}
		}
		return builder.withUnsupportedLanguages(unsupportedLanguages).build();
	}

	private static ArchitectureComponentInfo convertComponent(ComponentNode component,
			ITypeToFileLookup typeToFileLookup) {
		// Sorted by type name, so equal components yield equal stored maps.
		Map<String, String> matchedTypes = new TreeMap<>();
		for (String type : component.getMatchedTypes()) {
			matchedTypes.put(type, typeToFileLookup.getFile(type));
		}
		ArchitectureComponentInfo info = new ArchitectureComponentInfo(component.getName(), component.getPosition(),
				component.getDimension(), component.getStereotype(), matchedTypes, component.getComponentOverlaps(),
				component.getRedundantIncludePatterns(), component.getNumberOfMatches());
		// Recursion follows the sub-component tree; each child info is fully built before it is
		// attached.
		for (ComponentNode subComponent : component.getSubComponents()) {
			info.addSubComponent(convertComponent(subComponent, typeToFileLookup));
		}
		return info;
	}

	private static DependencyPolicyInfo convertPolicy(DependencyPolicy policy, ITypeToFileLookup typeToFileLookup) {
		DependencyPolicyInfo info = new DependencyPolicyInfo(policy.getSource().getName(),
				policy.getTarget().getName(), policy.getPolicyType(), policy.getAssessmentType(), policy.getPoints());
		for (TypeDependency dependency : policy.getDependencies()) {
			TypeDependencyInfo dependencyInfo = new TypeDependencyInfo(dependency.from(), dependency.to(),
					typeToFileLookup.getFile(dependency.from()), typeToFileLookup.getFile(dependency.to()));
			info.addDependency(dependencyInfo);
			// A tolerated dependency appears in both lists, as the same info object.
			if (policy.isTolerated(dependency)) {
				info.addToleratedDependency(dependencyInfo);
			}
		}
		return info;
	}
}
