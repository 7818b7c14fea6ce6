package com.melnevo.index.tracking.algorithm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.region.Region;

/**
 * An element (file) as seen by finding tracking: its uniform path and its content split into {@link TrackedUnit}s
 * (one per line). Finding locations are mapped to ranges of units.
 */
public final class TrackedElement {

	private final String uniformPath;

	private final List<TrackedUnit> units;

	/** Constructor. */
	public TrackedElement(String uniformPath, List<TrackedUnit> units) {
		this.uniformPath = uniformPath;
		this.units = Collections.unmodifiableList(units);
	}

	/** Creates the element for the given raw text. */
	public static TrackedElement fromText(String uniformPath, String text) {
		List<TrackedUnit> units = new ArrayList<>();
		int lineStart = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == '\n') {
				int lineEnd = i;
				if (lineEnd > lineStart && text.charAt(lineEnd - 1) == '\r') {
					lineEnd--;
				}
				units.add(new TrackedUnit(text.substring(lineStart, lineEnd).replaceAll("\\s+", ""), lineStart,
						lineEnd));
				lineStart = i + 1;
			}
		}
		return new TrackedElement(uniformPath, units);
	}

	/** Returns the uniform path of the element. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the units (lines) of the element. */
	public List<TrackedUnit> getUnits() {
		return units;
	}

	/**
	 * Returns the region of unit indexes covered by the given location. Locations without a text region cover the
	 * whole element.
	 */
	public Region getUnitRegion(ElementLocation location) {
		if (units.isEmpty()) {
			return new Region(0, -1);
		}
		if (location instanceof TextRegionLocation textRegion) {
			int start = clampUnitIndex(textRegion.getRawStartLine() - 1);
			int end = clampUnitIndex(textRegion.getRawEndLine() - 1);
			return new Region(start, Math.max(start, end));
		}
		return new Region(0, units.size() - 1);
	}

	private int clampUnitIndex(int index) {
		return Math.max(0, Math.min(units.size() - 1, index));
	}

	/** Returns the normalized content of the units in the given index range, joined by line breaks. */
	public String getContent(int startIndex, int endIndex) {
		StringBuilder builder = new StringBuilder();
		for (int i = Math.max(0, startIndex); i <= Math.min(units.size() - 1, endIndex); i++) {
			builder.append(units.get(i).getNormalizedContent()).append('\n');
		}
		return builder.toString();
	}

	@Override
	public String toString() {
		return uniformPath + " (" + units.size() + " units)";
	}
}
