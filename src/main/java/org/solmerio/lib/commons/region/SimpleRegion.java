package org.solmerio.lib.commons.region;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A region given by a start and an end position. Whether the end is inclusive depends on the kind of positions the
 * subclasses describe.
 */
public class SimpleRegion implements Serializable, Comparable<SimpleRegion> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The start position. */
	@JsonProperty("start")
	private final int start;

	/** The end position. */
	@JsonProperty("end")
	private final int end;

	/** Constructor. */
	@JsonCreator
	public SimpleRegion(@JsonProperty("start") int start, @JsonProperty("end") int end) {
		this.start = start;
		this.end = end;
	}

	/** Returns the start position. */
	public int getStart() {
		return start;
	}

	/** Returns the end position. */
	public int getEnd() {
		return end;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		SimpleRegion region = (SimpleRegion) other;
		return start == region.start && end == region.end;
	}

	@Override
	public int hashCode() {
		return Objects.hash(start, end);
	}

	@Override
	public int compareTo(SimpleRegion other) {
		// by start, then by end
		int result = Integer.compare(start, other.start);
		if (result != 0) {
			return result;
		}
		return Integer.compare(end, other.end);
	}

	@Override
	public String toString() {
		return "[" + start + "-" + end + "]";
	}
}
