package org.solmerio.lib.commons.region;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * A region of positions (e.g. token or unit indices) whose start and end are both inclusive. Regions with an end
 * before their start are empty. A region may name its origin.
 */
public class Region implements Serializable, Comparable<Region> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The origin of regions whose origin is not known. */
	public static final String UNKNOWN_ORIGIN = "Unknown origin";

	/** The first position. */
	private final int start;

	/** The last position. */
	private final int end;

	/** The origin of the region. */
	private final String origin;

	/** Creates a region of unknown origin. */
	public Region(int start, int end) {
		this(start, end, UNKNOWN_ORIGIN);
	}

	/** Constructor. */
	public Region(int start, int end, String origin) {
		this.start = start;
		this.end = end;
		this.origin = origin;
	}

	/** Returns the first position. */
	public int getStart() {
		return start;
	}

	/** Returns the last position. */
	public int getEnd() {
		return end;
	}

	/** Returns the origin of the region ({@value #UNKNOWN_ORIGIN} if not known). */
	public String getOrigin() {
		return origin;
	}

	/** Returns whether the region contains no position. */
	public boolean isEmpty() {
		return end < start;
	}

	/** Returns whether the position lies within the region. */
	public boolean containsPosition(int position) {
		return start <= position && position <= end;
	}

	/** Orders regions by start, then by end. */
	@Override
	public int compareTo(Region other) {
		int result = Integer.compare(start, other.start);
		if (result != 0) {
			return result;
		}
		return Integer.compare(end, other.end);
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof Region region && start == region.start && end == region.end
				&& origin.equals(region.origin);
	}

	@Override
	public int hashCode() {
		return Objects.hash(start, end, origin);
	}

	@Override
	public String toString() {
		return "[" + start + "-" + end + "]";
	}
}
