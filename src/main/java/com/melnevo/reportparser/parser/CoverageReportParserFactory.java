package com.melnevo.reportparser.parser;

import com.melnevo.reportparser.parser.compact.MelnevoCompactCoverageReportParser;
import com.melnevo.reportparser.parser.jacoco.JaCoCoReportParser;

/** Creates the parser of a coverage format. */
public final class CoverageReportParserFactory {

	private CoverageReportParserFactory() {
		// utility class
	}

	/** Returns a new parser for reports of the format. */
	public static ICoverageReportParser createParser(ECoverageFormat format) {
		return switch (format) {
		case JACOCO -> new JaCoCoReportParser();
		case MELNEVO_COMPACT_COVERAGE -> new MelnevoCompactCoverageReportParser();
		};
	}
}
