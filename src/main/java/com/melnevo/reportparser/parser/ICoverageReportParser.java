package com.melnevo.reportparser.parser;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;

/** Parses a coverage report and hands the coverage of each file to a {@link CoverageInfoRetriever}. */
public interface ICoverageReportParser {

	/** Parses the report and adds its coverage to the retriever. */
	void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException;
}
