package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A coverage probe at a line of a file, e.g. for the conditions of a decision (MC/DC coverage). A probe knows how
 * many items it can cover and how many of them were covered.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public abstract class CoverageProbeBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The line of the probe. */
	@JsonProperty("line")
	private int line;

	/** Constructor. */
	protected CoverageProbeBase(int line) {
		this.line = line;
	}

	/** Returns the line of the probe. */
	public int getLine() {
		return line;
	}

	/** Sets the line of the probe. */
	public void setLine(int line) {
		this.line = line;
	}

	/** Returns the number of items the probe can cover. */
	public abstract int getCoverableCount();

	/** Returns the number of covered items. */
	public abstract int getCoveredCount();

	/** Whether the other probe measures the same items (so that their coverage can be merged). */
	public abstract boolean isSameProbe(CoverageProbeBase other);

	/** Adds the coverage of the other probe, which measures the same items, to this one. */
	public abstract void merge(CoverageProbeBase other);

	/** Returns an independent copy of this probe. */
	public abstract CoverageProbeBase copy();
}
