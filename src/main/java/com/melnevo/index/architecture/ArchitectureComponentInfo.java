package com.melnevo.index.architecture;

import java.awt.Dimension;
import java.awt.Point;
import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The assessment of an architecture component: the types (or files) mapped to it, the types it shares with other
 * components, how often each include pattern matched and which include patterns are redundant.
 */
@IndexValueClass
public class ArchitectureComponentInfo implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The name of the component. */
	public final String name;

	/** The position in the diagram. */
	public final Point position;

	/** The size in the diagram. */
	public final Dimension dimension;

	/** The stereotype. */
	public final EStereotype stereotype;

	/** The mapped types with their files. */
	private final TreeMap<String, String> matchedTypes = new TreeMap<>();

	/** For each other component, the types mapped to both. */
	private final SetMap<String, String> componentOverlaps = new SetMap<>();

	/** The include patterns that only match types other patterns match as well. */
	private final ArrayList<String> redundantIncludePatterns = new ArrayList<>();

	/** For each include pattern, the number of types it matches. */
	private final ArrayList<Integer> numberOfMatches = new ArrayList<>();

	/** The sub-components. */
	private final ArrayList<ArchitectureComponentInfo> subComponents = new ArrayList<>();

	/** Constructor. */
	public ArchitectureComponentInfo(String name, Point position, Dimension dimension, EStereotype stereotype,
			Map<String, String> matchedTypes, SetMap<String, String> componentOverlaps,
			List<String> redundantIncludePatterns, List<Integer> numberOfMatches) {
		this.name = name;
		this.position = new Point(position);
		this.dimension = new Dimension(dimension);
		this.stereotype = stereotype;
		this.matchedTypes.putAll(matchedTypes);
		this.componentOverlaps.addAll(componentOverlaps);
		this.redundantIncludePatterns.addAll(redundantIncludePatterns);
		this.numberOfMatches.addAll(numberOfMatches);
	}

	/** Adds a sub-component. */
	public void addSubComponent(ArchitectureComponentInfo subComponent) {
		subComponents.add(subComponent);
	}

	/** Returns the sub-components. */
	public List<ArchitectureComponentInfo> getSubComponents() {
		return subComponents;
	}

	/** Returns the mapped types with their files. */
	public Map<String, String> getMatchedTypes() {
		return matchedTypes;
	}

	/** Returns for each other component the types mapped to both. */
	public SetMap<String, String> getComponentOverlaps() {
		return componentOverlaps;
	}

	/** Returns the redundant include patterns. */
	public List<String> getRedundantIncludePatterns() {
		return redundantIncludePatterns;
	}

	/** Returns for each include pattern the number of types it matches. */
	public List<Integer> getNumberOfMatches() {
		return numberOfMatches;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ArchitectureComponentInfo info && info.name.equals(name)
				&& info.position.equals(position) && info.dimension.equals(dimension)
				&& info.stereotype == stereotype && info.matchedTypes.equals(matchedTypes)
				&& info.componentOverlaps.equals(componentOverlaps)
				&& info.redundantIncludePatterns.equals(redundantIncludePatterns)
				&& info.numberOfMatches.equals(numberOfMatches) && info.subComponents.equals(subComponents);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, position, dimension, matchedTypes, subComponents);
	}
}
