package com.melnevo.index.architecture.scope;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.lib.commons.collections.SetMap;

import com.melnevo.index.architecture.assessment.shared.CodeMapping;
import com.melnevo.index.architecture.format.ECodeMappingType;

/**
 * A component of an architecture: its name (unique within the architecture), its place in the diagram, the code
 * mappings that assign types (or files) to it, its sub-components and the policies of its dependencies.
 */
public class ComponentNode {

	/** The name of the component. */
	private final String name;

	/** The position in the diagram, relative to the parent. */
	private final Point position;

	/** The size in the diagram. */
	private final Dimension dimension;

	/** The stereotype. */
	private final EStereotype stereotype;

	/** The description of the component. */
	private String description = "";

	/** The query selecting the spec items of the component. */
	private @Nullable String specItemMapping;

	/** The parent component. */
	private @Nullable ComponentNode parent;

	/** The sub-components. */
	private final List<ComponentNode> subComponents = new ArrayList<>();

	/** The code mappings in their order. */
	private final List<CodeMapping> codeMappings = new ArrayList<>();

	/** The compiled include patterns. */
	private final List<Pattern> includePatterns = new ArrayList<>();

	/** The compiled exclude patterns. */
	private final List<Pattern> excludePatterns = new ArrayList<>();

	/** The names of the components whose code is excluded. */
	private final List<String> excludedComponents = new ArrayList<>();

	/** The policies of dependencies from this component. */
	private final List<DependencyPolicy> outgoingPolicies = new ArrayList<>();

	/** The policies of dependencies to this component. */
	private final List<DependencyPolicy> incomingPolicies = new ArrayList<>();

	/** The types mapped to this component, as found by the assessment. */
	private final Set<String> matchedTypes = new TreeSet<>();

	/** For each other component, the types mapped to both, as found by the assessment. */
	private final SetMap<String, String> componentOverlaps = new SetMap<>();

	/** For each include pattern, the number of types it matches, as found by the assessment. */
	private final List<Integer> numberOfMatches = new ArrayList<>();

	/** The include patterns that match no type other patterns do not match, as found by the assessment. */
	private final List<String> redundantIncludePatterns = new ArrayList<>();

	/** Constructor. */
	public ComponentNode(String name, Point position, Dimension dimension, EStereotype stereotype) {
		this.name = name;
		this.position = position;
		this.dimension = dimension;
		this.stereotype = stereotype;
	}

	/** Returns the name of the component. */
	public String getName() {
		return name;
	}

	/** Returns the position in the diagram (modifiable). */
	public Point getPosition() {
		return position;
	}

	/** Returns the size in the diagram (modifiable). */
	public Dimension getDimension() {
		return dimension;
	}

	/** Returns the stereotype. */
	public EStereotype getStereotype() {
		return stereotype;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Sets the description. */
	public void setDescription(@Nullable String description) {
		this.description = description == null ? "" : description;
	}

	/** Returns the query selecting the spec items of the component. */
	public @Nullable String getSpecItemMapping() {
		return specItemMapping;
	}

	/** Sets the query selecting the spec items of the component. */
	public void setSpecItemMapping(@Nullable String specItemMapping) {
		this.specItemMapping = specItemMapping;
	}

	/** Returns the parent component or {@code null} for the architecture itself. */
	public @Nullable ComponentNode getParent() {
		return parent;
	}

	/** Adds a sub-component. */
	public void addSubComponent(ComponentNode subComponent) {
		subComponent.parent = this;
		subComponents.add(subComponent);
	}

	/** Removes a sub-component. */
	public void removeSubComponent(ComponentNode subComponent) {
		if (subComponents.remove(subComponent)) {
			subComponent.parent = null;
		}
	}

	/** Returns the direct sub-components. */
	public List<ComponentNode> getSubComponents() {
		return subComponents;
	}

	/** Returns all sub-components, direct and indirect, parents before their children. */
	public List<ComponentNode> getAllSubComponents() {
		List<ComponentNode> result = new ArrayList<>();
		for (ComponentNode subComponent : subComponents) {
			result.add(subComponent);
			result.addAll(subComponent.getAllSubComponents());
		}
		return result;
	}

	/** Returns whether this component is the given one or one of its ancestors. */
	public boolean isSelfOrAncestorOf(ComponentNode component) {
		for (ComponentNode current = component; current != null; current = current.parent) {
			if (current == this) {
				return true;
			}
		}
		return false;
	}

	/** Adds an include pattern. */
	public void addIncludePattern(String pattern) {
		codeMappings.add(new CodeMapping(ECodeMappingType.INCLUDE, pattern));
		includePatterns.add(Pattern.compile(pattern));
	}

	/** Adds an exclude pattern. */
	public void addExcludePattern(String pattern) {
		codeMappings.add(new CodeMapping(ECodeMappingType.EXCLUDE, pattern));
		excludePatterns.add(Pattern.compile(pattern));
	}

	/** Adds a component whose code is excluded from this one. */
	public void addExcludedComponent(String componentName) {
		codeMappings.add(new CodeMapping(ECodeMappingType.EXCLUDE_COMPONENT, componentName));
		excludedComponents.add(componentName);
	}

	/** Returns the code mappings in their order. */
	public List<CodeMapping> getCodeMappings() {
		return codeMappings;
	}

	/** Returns the compiled include patterns. */
	public List<Pattern> getIncludePatterns() {
		return includePatterns;
	}

	/** Returns the compiled exclude patterns. */
	public List<Pattern> getExcludePatterns() {
		return excludePatterns;
	}

	/** Returns the names of the components whose code is excluded. */
	public List<String> getExcludedComponents() {
		return excludedComponents;
	}

	/** Adds a policy of dependencies from this component. */
	/* package */ void addOutgoingPolicy(DependencyPolicy policy) {
		outgoingPolicies.add(policy);
	}

	/** Adds a policy of dependencies to this component. */
	/* package */ void addIncomingPolicy(DependencyPolicy policy) {
		incomingPolicies.add(policy);
	}

	/** Returns the policies of dependencies from this component. */
	public List<DependencyPolicy> getOutgoingPolicies() {
		return outgoingPolicies;
	}

	/** Returns the policies of dependencies to this component. */
	public List<DependencyPolicy> getIncomingPolicies() {
		return incomingPolicies;
	}

	/** Returns the types mapped to this component by the assessment (modifiable). */
	public Set<String> getMatchedTypes() {
		return matchedTypes;
	}

	/** Returns for each other component the types mapped to both (modifiable). */
	public SetMap<String, String> getComponentOverlaps() {
		return componentOverlaps;
	}

	/** Returns for each include pattern the number of matched types (modifiable). */
	public List<Integer> getNumberOfMatches() {
		return numberOfMatches;
	}

	/** Returns the redundant include patterns (modifiable). */
	public List<String> getRedundantIncludePatterns() {
		return redundantIncludePatterns;
	}

	@Override
	public String toString() {
		return name;
	}
}
