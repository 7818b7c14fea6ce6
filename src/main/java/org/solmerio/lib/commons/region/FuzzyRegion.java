package org.solmerio.lib.commons.region;

/**
 * A region whose start and end are not known exactly: each lies within its own {@link Region} of possible
 * positions.
 */
public class FuzzyRegion {

	/** The possible start positions. */
	private final Region startIndexRegion;

	/** The possible end positions. */
	private final Region endIndexRegion;

	/** Creates a region whose start lies between minStart and maxStart and whose end between minEnd and maxEnd. */
	public FuzzyRegion(int minStart, int maxStart, int minEnd, int maxEnd) {
		this.startIndexRegion = new Region(minStart, maxStart);
		this.endIndexRegion = new Region(minEnd, maxEnd);
	}

	/** Returns the region of possible start positions (both ends inclusive). */
	public Region getStartIndexRegion() {
		return startIndexRegion;
	}

	/** Returns the region of possible end positions (both ends inclusive). */
	public Region getEndIndexRegion() {
		return endIndexRegion;
	}

	@Override
	public String toString() {
		return "start " + startIndexRegion + ", end " + endIndexRegion;
	}
}
