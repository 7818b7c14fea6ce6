package com.melnevo.reportparser.parser;

/** The coverage report formats that a parser of this package reads. */
public enum ECoverageFormat {

	/** JaCoCo XML coverage reports. */
	JACOCO,

	/** The compact coverage format (JSON with covered, partially covered and uncovered lines per file). */
	MELNEVO_COMPACT_COVERAGE
}
