/*
 * Reads a compact coverage report, checks that it parsed to a non-null report of the one supported
 * version, and hands each file entry's line coverage and probes to the retriever under the entry's
 * path. A parse error, a null report, another version or an entry without a path ends the parse
 * with a ReportParserException; coverage of entries handled before that stays in the retriever.
 */
package com.melnevo.reportparser.parser.compact;

import com.melnevo.reportparser.model.MelnevoCompactCoverageReport;
import com.melnevo.reportparser.model.MelnevoCompactCoverageReport.CompactCoverageFileInfo;
import com.melnevo.reportparser.parser.ICoverageReportParser;
import com.melnevo.reportparser.parser.ReportParserException;

import java.io.IOException;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.CoverageProbeBase;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.string.StringUtils;

/** Parses reports in the {@link MelnevoCompactCoverageReport} format. */
public class MelnevoCompactCoverageReportParser implements ICoverageReportParser {

	/** The only version of the format. */
	private static final int SUPPORTED_VERSION = 1;

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		MelnevoCompactCoverageReport compactReport;
		try {
			compactReport = MelnevoCompactCoverageReport.parse(report);
		} catch (IOException e) {
			throw new ReportParserException("Error parsing compact coverage report: " + e.getMessage(), e);
		}
		// A null parse result is reported as an empty report rather than being skipped.
		if (compactReport == null) {
			throw new ReportParserException("The compact coverage report is empty.");
		}
		// Any other version, older or newer, is rejected before any coverage is added.
		if (compactReport.getVersion() != SUPPORTED_VERSION) {
			throw new ReportParserException("Unsupported compact coverage version " + compactReport.getVersion()
					+ ", expected " + SUPPORTED_VERSION);
		}
		for (CompactCoverageFileInfo fileInfo : compactReport.getCoverage()) {
			// The path keys the coverage in the retriever, so an entry with an empty or missing
			// path aborts the whole parse.
			if (StringUtils.isEmpty(fileInfo.filePath())) {
				throw new ReportParserException("A file entry of the compact coverage report has no path.");
			}
			// Entries with the same path share one line coverage object, so their lines
			// accumulate.
			LineCoverageInfo lineCoverage = coverageInfoRetriever.getOrCreateLineCoverageInfo(fileInfo.filePath());
			addLines(lineCoverage, fileInfo.uncoveredLines(), ELineCoverage.NOT_COVERED);
			addLines(lineCoverage, fileInfo.partiallyCoveredLines(), ELineCoverage.PARTIALLY_COVERED);
			addLines(lineCoverage, fileInfo.fullyCoveredLines(), ELineCoverage.FULLY_COVERED);
			// A probe coverage is only created for files that have probes.
			if (!fileInfo.probes().isEmpty()) {
				ProbeCoverageInfo probeCoverage = coverageInfoRetriever.getOrCreateProbeCoverageInfo(
						fileInfo.filePath());
				for (CoverageProbeBase probe : fileInfo.probes()) {
					probeCoverage.addProbe(probe);
				}
			}
		}
	}

	/**
	 * Adds every line number of the set with the single given coverage kind; an empty set adds
	 * nothing.
	 */
	private static void addLines(LineCoverageInfo lineCoverage, CompactLines lines, ELineCoverage coverage) {
		for (int line : lines) {
			lineCoverage.addLineCoverage(line, coverage);
		}
	}
}
