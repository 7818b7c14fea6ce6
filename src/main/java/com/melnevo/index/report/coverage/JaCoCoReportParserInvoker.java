/*
 * Adapts JaCoCo reports to the shared invoker base. A fresh JaCoCoReportParser writes each report
 * into the retriever passed in, each file's line coverage is then adjusted through the same
 * statement adjustment the other invokers use, and every retriever this class creates is built
 * with the constructor flag set to true.
 */
package com.melnevo.index.report.coverage;

import com.melnevo.index.resource.CoverageAdjustmentData;
import com.melnevo.index.testcoverage.TestCoverageUtils;
import com.melnevo.reportparser.parser.ReportParserException;
import com.melnevo.reportparser.parser.jacoco.JaCoCoReportParser;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/** {@link CoverageReportParserInvoker} for parsing JaCoCo reports. */
public class JaCoCoReportParserInvoker extends CoverageReportParserInvokerBase {

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		// A new parser is created on every call, so no parser instance is shared between reports.
		JaCoCoReportParser parser = new JaCoCoReportParser();
		parser.parseCoverageReport(report, coverageInfoRetriever);
	}

	@Override
	protected void adjustCoverageToEntities(CoverageAdjustmentData coverageAdjustmentData, LineCoverageInfo coverage) {
		// The adjustment data carries the file's coverable lines, which the helper uses to reshape
		// the raw line coverage.
		TestCoverageUtils.adjustCoverageToStatements(coverage, coverageAdjustmentData);
	}

	@Override
	protected CoverageInfoRetriever createCoverageInfoRetriever() {
		return new CoverageInfoRetriever(true);
	}
}
