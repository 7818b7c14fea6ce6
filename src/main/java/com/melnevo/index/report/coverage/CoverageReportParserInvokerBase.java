package com.melnevo.index.report.coverage;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoLineCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoProbeCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.report.parser.ReportParserBase;
import com.melnevo.index.resource.CoverageAdjustmentData;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;

/**
 * Base class of parsers of coverage reports: a subclass reads the report into a {@link CoverageInfoRetriever}, and
 * this class resolves the report's paths to the project's files, adjusts the line coverage to the code of each file
 * and creates the import infos of the line and probe coverage.
 */
public abstract class CoverageReportParserInvokerBase extends ReportParserBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Holds the coverage of the last parsed report. */
	private @Nullable CoverageInfoRetriever coverageInfoRetriever;

	@Override
	protected void resetState() {
		super.resetState();
		coverageInfoRetriever = null;
	}

	/** Reads the coverage of the report into the retriever. */
	public abstract void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException;

	/** Returns the retriever holding the coverage of the last parsed report, if a report was parsed. */
	protected @Nullable CoverageInfoRetriever getCoverageInfoRetriever() {
		return coverageInfoRetriever;
	}

	/** Creates the retriever the coverage of a report is read into. */
	protected CoverageInfoRetriever createCoverageInfoRetriever() {
		return new CoverageInfoRetriever(true);
	}

	/**
	 * Adjusts the line coverage of a file to its code. By default, the coverage is kept as reported, which suits
	 * formats that already know which lines can be covered.
	 */
	protected void adjustCoverageToEntities(CoverageAdjustmentData coverageAdjustmentData, LineCoverageInfo coverage) {
		LOGGER.trace("Keeping reported coverage of {} unadjusted", coverageAdjustmentData.language());
	}

	@Override
	protected void parseStringReportInternal(String report, @Nullable String reportPath)
			throws ReportParserException {
		coverageInfoRetriever = createCoverageInfoRetriever();
		parseCoverageReport(report, coverageInfoRetriever);
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos();
		if (coverageInfoRetriever == null) {
			return infos;
		}
		CoverageInfoRetriever resolvedCoverage = new CoverageInfoRetriever(true);
		for (Map.Entry<String, LineCoverageInfo> entry : coverageInfoRetriever.getAllLineCoverage().entrySet()) {
			Optional<String> uniformPath = resolvePath(entry.getKey());
			if (uniformPath.isEmpty()) {
				LOGGER.debug("Ignoring coverage of unknown file {}", entry.getKey());
				continue;
			}
			resolvedCoverage.addLineCoverage(uniformPath.get(), entry.getValue());
		}
		for (Map.Entry<String, LineCoverageInfo> entry : resolvedCoverage.getAllLineCoverage().entrySet()) {
			if (tokenElementLineInfoIndex != null) {
				tokenElementLineInfoIndex.getCoverageAdjustmentData(entry.getKey())
						.ifPresent(adjustmentData -> adjustCoverageToEntities(adjustmentData, entry.getValue()));
			}
			infos.addInfo(new ExternalAnalysisImportInfoLineCoverage(entry.getKey(), entry.getValue()));
		}
		for (Map.Entry<String, ProbeCoverageInfo> entry : coverageInfoRetriever.getAllProbeCoverage().entrySet()) {
			Optional<String> uniformPath = resolvePath(entry.getKey());
			uniformPath.ifPresent(path -> infos.addInfo(new ExternalAnalysisImportInfoProbeCoverage(path,
					entry.getValue())));
		}
		return infos;
	}
}
