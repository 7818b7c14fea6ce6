package com.melnevo.index.code_clones.core;

import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * A clone: a region of an element whose units equal (after normalization) those of the other clones of its
 * {@link CloneClass}. Clones are compared by identity.
 */
public class Clone {

	/** The location (raw offsets and lines, inclusive ends). */
	private final TextRegionLocation location;

	/** The index of the first unit of the clone in its element. */
	private final int startUnitIndexInElement;

	/** The number of units the clone spans (including gaps). */
	private final int lengthInUnits;

	/** The number of gaps (differing regions) in the clone. */
	private final int gapCount;

	/** The clone class the clone belongs to (set when added to one). */
	private @Nullable CloneClass cloneClass;

	/** The architecture component of the clone, for intra-component clones. */
	private @Nullable String component;

	/** The units of the clone, once loaded. */
	private List<Unit> units = Collections.emptyList();

	public Clone(TextRegionLocation location, int startUnitIndexInElement, int lengthInUnits, int gapCount) {
		this.location = location;
		this.startUnitIndexInElement = startUnitIndexInElement;
		this.lengthInUnits = lengthInUnits;
		this.gapCount = gapCount;
	}

	/** Returns a copy of this clone (without clone class). */
	public Clone copy() {
		Clone copy = new Clone(location, startUnitIndexInElement, lengthInUnits, gapCount);
		copy.component = component;
		copy.units = units;
		return copy;
	}

	public String getUniformPath() {
		return location.getUniformPath();
	}

	public TextRegionLocation getLocation() {
		return location;
	}

	public int getStartUnitIndexInElement() {
		return startUnitIndexInElement;
	}

	/** Returns the index of the last unit of the clone in its element (inclusive). */
	public int getEndUnitIndexInElement() {
		return startUnitIndexInElement + lengthInUnits - 1;
	}

	public int getLengthInUnits() {
		return lengthInUnits;
	}

	/** Returns the number of gaps of the clone (0 for clones without gaps). */
	public int gapCount() {
		return gapCount;
	}

	public @Nullable CloneClass getCloneClass() {
		return cloneClass;
	}

	/** Sets the clone class (called by {@link CloneClass}). */
	void setCloneClass(@Nullable CloneClass cloneClass) {
		this.cloneClass = cloneClass;
	}

	public @Nullable String getComponent() {
		return component;
	}

	public void setComponent(@Nullable String component) {
		this.component = component;
	}

	/** Returns the units of the clone (empty until set). */
	public List<Unit> getUnits() {
		return units;
	}

	public void setUnits(List<Unit> units) {
		this.units = units;
	}

	/** Returns whether the clone overlaps the other one (in the same element). */
	public boolean overlaps(Clone other) {
		return getUniformPath().equals(other.getUniformPath())
				&& startUnitIndexInElement <= other.getEndUnitIndexInElement()
				&& other.startUnitIndexInElement <= getEndUnitIndexInElement();
	}

	@Override
	public String toString() {
		return getUniformPath() + ":" + location.getRawStartLine() + "-" + location.getRawEndLine() + " (units "
				+ startUnitIndexInElement + "+" + lengthInUnits + (component == null ? "" : ", " + component) + ")";
	}
}
