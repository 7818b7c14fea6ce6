package com.melnevo.index.code_change;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.solmerio.lib.commons.region.SimpleRegion;

/**
 * Tracks a region of code changes within a file with the Unix-timestamp of the last change.
 */
public class LineBasedChangeRegion extends SimpleRegion {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private long lastChangeTimestamp;

	public LineBasedChangeRegion(int startLine, int endLine, long lastChangeTimestamp) {
		super(startLine, endLine);
		this.lastChangeTimestamp = lastChangeTimestamp;
	}

	protected boolean canEqual(Object other) {
		return other instanceof LineBasedChangeRegion;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof LineBasedChangeRegion)) {
			return false;
		}
		LineBasedChangeRegion that = (LineBasedChangeRegion) o;
		// Both sides must accept each other through canEqual, so a subclass that narrows canEqual
		// is never equal to a plain instance. Unlike ChangeRegion, the timestamp takes part in
		// equality.
		return that.canEqual(this) && lastChangeTimestamp == that.lastChangeTimestamp && super.equals(o);
	}

	@Override
	public int hashCode() {
		// The timestamp is hashed together with the region so the hash stays consistent with
		// equals.
		return Objects.hash(super.hashCode(), lastChangeTimestamp);
	}

	/** Prints the timestamp in addition to start and end lines. */
	@Override
	public String toString() {
		return super.toString() + '@' + lastChangeTimestamp;
	}
}
