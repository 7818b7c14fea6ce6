/*
 * Feeds Baboon XR coverage reports into the shared invoker base. The handler is built around the
 * retriever and writes into it directly, coverage is adjusted with the shared statement helper,
 * and no retriever factory is overridden, so the base class decides how retrievers are created.
 */
package com.melnevo.index.report.coverage;

import com.melnevo.index.resource.CoverageAdjustmentData;
import com.melnevo.index.testcoverage.TestCoverageUtils;

import org.solmerio.engine.sourcecode.analysis.cs.XrBaboonReportHandler;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * {@link CoverageReportParserInvoker} implementation for receiving Baboon test coverage XR files.
 */
public class XrBaboonReportParser extends CoverageReportParserInvokerBase {

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever) {
		// The handler receives the retriever at construction, so results land in the caller's
		// retriever.
		XrBaboonReportHandler parser = new XrBaboonReportHandler(coverageInfoRetriever);
		parser.handleReport(report);
	}

	@Override
	protected void adjustCoverageToEntities(CoverageAdjustmentData coverageAdjustmentData, LineCoverageInfo coverage) {
		TestCoverageUtils.adjustCoverageToStatements(coverage, coverageAdjustmentData);
	}

}
