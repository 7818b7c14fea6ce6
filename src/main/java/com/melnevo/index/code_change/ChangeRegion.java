package com.melnevo.index.code_change;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Tracks a region of code changes within a file with the Unix-timestamp of the last change.
 */
@IndexValueClass(containedInBackup = true)
public class ChangeRegion extends OffsetBasedRegion {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private long lastChangeTimestamp;

	public ChangeRegion(int startOffset, int endOffset, long lastChangeTimestamp) {
		super(startOffset, endOffset);
		this.lastChangeTimestamp = lastChangeTimestamp;
	}

	public long getLastChangeTimestamp() {
		return lastChangeTimestamp;
	}

	/** Updates the timestamp of the last change. */
	public void setLastChangeTimestamp(long lastChangeTimestamp) {
		// Only positive timestamps are accepted here. The constructor does not check, so zero or
		// negative values can still come in through it.
		CCSMAssert.isTrue(lastChangeTimestamp > 0, "Timestamp must be positive!");
		this.lastChangeTimestamp = lastChangeTimestamp;
	}

	/**
	 * Lets a subclass refuse equality with this type. The equals below ignores it and the
	 * timestamp, so regions with equal offsets are equal whatever their last change.
	 */
	protected boolean canEqual(Object other) {
		return other instanceof ChangeRegion;
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/** Prints the timestamp in addition to start and end offsets. */
	@Override
	public String toString() {
		// For example, offsets 10 to 20 changed at 1700000000 print as the region text followed by
		// "@1700000000".
		return super.toString() + '@' + lastChangeTimestamp;
	}
}
