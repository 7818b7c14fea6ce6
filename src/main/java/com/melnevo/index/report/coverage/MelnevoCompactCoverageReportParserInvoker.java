/*
 * Adapts the compact coverage format to the shared invoker base. A new
 * MelnevoCompactCoverageReportParser fills the supplied retriever on each call, line coverage is
 * then adjusted with the same statement helper the JaCoCo invoker uses, and the retrievers created
 * here are likewise constructed with the flag set to true.
 */
package com.melnevo.index.report.coverage;

import com.melnevo.index.resource.CoverageAdjustmentData;
import com.melnevo.index.testcoverage.TestCoverageUtils;
import com.melnevo.reportparser.parser.ReportParserException;
import com.melnevo.reportparser.parser.compact.MelnevoCompactCoverageReportParser;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

public class MelnevoCompactCoverageReportParserInvoker extends CoverageReportParserInvokerBase {

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		// Created per call, so consecutive reports never share a parser instance.
		MelnevoCompactCoverageReportParser parser = new MelnevoCompactCoverageReportParser();
		parser.parseCoverageReport(report, coverageInfoRetriever);
	}

	@Override
	protected void adjustCoverageToEntities(CoverageAdjustmentData coverageAdjustmentData, LineCoverageInfo coverage) {
		TestCoverageUtils.adjustCoverageToStatements(coverage, coverageAdjustmentData);
	}

	@Override
	protected CoverageInfoRetriever createCoverageInfoRetriever() {
		return new CoverageInfoRetriever(true);
	}
}
