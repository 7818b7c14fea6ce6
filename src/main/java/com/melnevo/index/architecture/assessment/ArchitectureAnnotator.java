package com.melnevo.index.architecture.assessment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.architecture.EStereotype;

import com.melnevo.index.architecture.assessment.shared.Dependency;
import com.melnevo.index.architecture.assessment.shared.TypeDependency;
import com.melnevo.index.architecture.incremental.TypeComponentMapping;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.architecture.scope.DependencyPolicy;

/**
 * Assesses the dependencies between components against the policies of an architecture and annotates the
 * architecture with the result. A dependency is governed by the most specific policy between the components or their
 * ancestors (the source side first). Dependencies no policy covers are allowed if the target is public, and otherwise
 * assessed by the architecture's default policy; they are collected in implicit policies without type.
 */
public class ArchitectureAnnotator {

	/** The architecture. */
	private final ArchitectureDefinition architecture;

	/** The mapping of types to components. */
	private final TypeComponentMapping typeComponentMapping;

	/** The dependencies between components. */
	private final List<Dependency> dependencies;

	/** The implicit policies by source and target name. */
	private final Map<String, DependencyPolicy> implicitPolicies = new LinkedHashMap<>();

	/** Constructor. */
	public ArchitectureAnnotator(ArchitectureDefinition architecture, TypeComponentMapping typeComponentMapping,
			List<Dependency> dependencies) {
		this.architecture = architecture;
		this.typeComponentMapping = typeComponentMapping;
		this.dependencies = dependencies;
	}

	/** Assigns each dependency to the policy governing it. */
	public void assess() {
		for (DependencyPolicy policy : architecture.getAllPolicies()) {
			policy.getDependencies().clear();
		}
		implicitPolicies.clear();
		for (Dependency dependency : dependencies) {
			DependencyPolicy policy = findGoverningPolicy(dependency.getSource(), dependency.getTarget());
			if (policy == null) {
				policy = implicitPolicies.computeIfAbsent(
						dependency.getSource().getName() + "\u0000" + dependency.getTarget().getName(),
						key -> createImplicitPolicy(dependency.getSource(), dependency.getTarget()));
			}
			for (TypeDependency typeDependency : dependency.getTypeDependencies()) {
				policy.addDependency(typeDependency);
			}
		}
	}

	private @Nullable DependencyPolicy findGoverningPolicy(ComponentNode source, ComponentNode target) {
		for (ComponentNode from = source; from != null && from != architecture; from = from.getParent()) {
			for (ComponentNode to = target; to != null && to != architecture; to = to.getParent()) {
				for (DependencyPolicy policy : from.getOutgoingPolicies()) {
					if (policy.getTarget() == to && policy.getPolicyType() != null) {
						return policy;
					}
				}
			}
		}
		return null;
	}

	private DependencyPolicy createImplicitPolicy(ComponentNode source, ComponentNode target) {
		DependencyPolicy policy = new DependencyPolicy(source, target, null, List.of());
		policy.setAssessmentType(isPublicFor(target, source) ? EAssessmentType.VALID
				: architecture.getDefaultPolicy().getAssessmentType());
		return policy;
	}

	/** Returns whether the target or one of its ancestors (not containing the source) is public. */
	private static boolean isPublicFor(ComponentNode target, ComponentNode source) {
		for (ComponentNode component = target; component != null; component = component.getParent()) {
			if (component.isSelfOrAncestorOf(source)) {
				return false;
			}
			if (component.getStereotype() == EStereotype.PUBLIC) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the result into the architecture: the implicit policies, the types of each component with overlaps and
	 * pattern statistics, and the orphans.
	 */
	public void annotateArchitectureWithResult() {
		for (DependencyPolicy policy : implicitPolicies.values()) {
			policy.registerWithComponents();
		}
		for (ComponentNode component : architecture.getAllComponents()) {
			component.getMatchedTypes().clear();
			component.getComponentOverlaps().clear();
		}
		architecture.getOrphans().clear();
		for (String type : typeComponentMapping.getMappingResult().getTypes()) {
			Set<ComponentNode> components = typeComponentMapping.getComponentsForType(type);
			if (components.isEmpty() && architecture.isIncludedInScope(type)) {
				architecture.getOrphans().add(type);
			}
			for (ComponentNode component : components) {
				component.getMatchedTypes().add(type);
				for (ComponentNode other : components) {
					if (other != component) {
						component.getComponentOverlaps().add(other.getName(), type);
					}
				}
			}
		}
		architecture.getOrphans().sort(null);
		for (ComponentNode component : architecture.getAllComponents()) {
			annotatePatternStatistics(component);
		}
	}

	/** Counts the types each include pattern matches and finds the patterns other patterns make redundant. */
	private static void annotatePatternStatistics(ComponentNode component) {
		component.getNumberOfMatches().clear();
		component.getRedundantIncludePatterns().clear();
		List<Pattern> patterns = component.getIncludePatterns();
		List<List<String>> matchesByPattern = new ArrayList<>();
		for (Pattern pattern : patterns) {
			matchesByPattern.add(component.getMatchedTypes().stream()
					.filter(type -> pattern.matcher(type).matches()).toList());
			component.getNumberOfMatches().add(matchesByPattern.getLast().size());
		}
		for (int i = 0; i < patterns.size(); i++) {
			int index = i;
			boolean redundant = !matchesByPattern.get(i).isEmpty()
					&& matchesByPattern.get(i).stream().allMatch(type -> matchedByOtherPattern(patterns, index, type));
			if (redundant) {
				component.getRedundantIncludePatterns().add(patterns.get(i).pattern());
			}
		}
	}

	private static boolean matchedByOtherPattern(List<Pattern> patterns, int index, String type) {
		for (int i = 0; i < patterns.size(); i++) {
			if (i != index && patterns.get(i).matcher(type).matches()) {
				return true;
			}
		}
		return false;
	}
}
