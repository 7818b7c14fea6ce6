package org.solmerio.engine.sourcecode.coverage;

import org.solmerio.lib.commons.collections.CompactLines;

/** The coverage of a coverable line, ordered from weakest to strongest. */
public enum ELineCoverage {

	/** The line was not executed. */
	NOT_COVERED,

	/** Part of the line (e.g. some of its branches) was executed. */
	PARTIALLY_COVERED,

	/** The line was executed completely. */
	FULLY_COVERED;

	/** Returns the lines of the coverage info that have this coverage. */
	public CompactLines getRelevantLines(LineCoverageInfo coverageInfo) {
		return switch (this) {
		case NOT_COVERED -> coverageInfo.getUncoveredLines();
		case PARTIALLY_COVERED -> coverageInfo.getPartiallyCoveredLines();
		case FULLY_COVERED -> coverageInfo.getFullyCoveredLines();
		};
	}

	/** Returns the stronger of this and the other coverage. */
	public ELineCoverage merge(ELineCoverage other) {
		if (other.ordinal() > ordinal()) {
			return other;
		}
		return this;
	}
}
