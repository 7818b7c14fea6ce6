/*
 * Imports Bullseye XML coverage. parseCoverageReport runs a SAX handler over the report and keeps
 * both the handler and the target retriever; convertToImportInfos must come later, or it throws.
 * It resolves each reported file name to a uniform path, looks up element and line data in batches
 * of 500, and passes each C-family file to either the control-flow strategy or the simple
 * heuristic, chosen by a feature toggle. Only then does it defer to the base conversion. A failure
 * in the control-flow strategy is logged and ignored, while a failure in the heuristic is rethrown
 * as a StorageException.
 */
package com.melnevo.index.report.coverage.bullseye;

import com.google.common.collect.Lists;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.report.coverage.CoverageReportParserInvokerBase;
import com.melnevo.index.resource.CoverageAdjustmentData;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.reportparser.parser.ReportParserException;

import eu.galriro.check.framework.scanner.LanguageGroups;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * {@link CoverageReportParserInvoker} implementation for receiving Bullseye test coverage XML files. Parses the
 * given XML report and imports its coverage for the resolved files.
 */
public class BullseyeReportParser extends CoverageReportParserInvokerBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Caps the number of paths per index lookup; for example, 1,234 resolved files give batches of
	 * 500, 500 and 234.
	 */
	private static final int BATCH_SIZE = 500;

	/**
	 * Null until a report has been parsed, which convertToImportInfos checks.
	 */
	private BullseyeReportHandler reportHandler;
	private CoverageInfoRetriever lineCoverageInfoRetriever;
	/**
	 * Shared by every report this instance handles, so summaries and cached graphs persist between
	 * reports.
	 */
	private final BullseyeCfgProvider cfgProvider;

	public BullseyeReportParser() {
		this(new BullseyeCfgProvider());
	}

	BullseyeReportParser(BullseyeCfgProvider cfgProvider) {
		this.cfgProvider = cfgProvider;
	}

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever lineCoverageInfoRetriever)
			throws ReportParserException {
		try {
			// Stored before parsing so the strategies created later write into this same
			// retriever.
			this.lineCoverageInfoRetriever = lineCoverageInfoRetriever;
			reportHandler = new BullseyeReportHandler();
			XMLUtils.parseSAX(XMLUtils.toInputSource(report), reportHandler);
		} catch (SAXException e) {
			// Only the first 200 characters of the report go into the message.
			throw new ReportParserException(
					"Error parsing Bullseye report. Please check if report is a valid Bullseye XML report." + " Beginning of uploaded "
							+ "report: '" + StringUtils.truncateWithEllipsis(report, 200) + "'" + " Error: " + e, e);
		} catch (IOException e) {
			throw new ReportParserException(e);
		}
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		if (reportHandler == null) {
			throw new IllegalStateException("Must parse report first");
		}
		if (EFeatureToggle.DISABLE_BULLSEYE_CONTROL_FLOW_PARSING.isEnabled()) {
			importCoverageUsingSimpleHeuristic();
		} else {
			importCoverageUsingCfgAnalysis();
		}
		// Runs after the chosen strategy has written its coverage into the retriever.
		return super.convertToImportInfos();
	}

	private void importCoverage(BullseyeStrategyBase coverageParsingStrategy) throws SolmeRioException {
		// Two lists kept at the same index positions; files whose path cannot be resolved are
		// dropped from both.
		List<String> resolvedFileNames = new ArrayList<>();
		List<String> uniformPaths = new ArrayList<>();
		for (String fileName : reportHandler.getFiles()) {
			Optional<String> optionalResolvedPath = resolvePath(fileName);
			if (optionalResolvedPath.isEmpty()) {
				continue;
			}
			resolvedFileNames.add(fileName);
			uniformPaths.add(optionalResolvedPath.get());
		}

		// Both lists have equal length, so partitioning them with the same size keeps each batch
		// of names aligned with its paths.
		List<List<String>> fileNamePartitions = Lists.partition(resolvedFileNames, BATCH_SIZE);
		List<List<String>> uniformPathPartitions = Lists.partition(uniformPaths, BATCH_SIZE);
		for (int i = 0; i < fileNamePartitions.size(); i++) {
			List<String> currentFileNames = fileNamePartitions.get(i);
			List<String> currentUniformPaths = uniformPathPartitions.get(i);
			importCoverageFileBatch(coverageParsingStrategy, currentFileNames, currentUniformPaths);
		}
	}

	private void importCoverageFileBatch(BullseyeStrategyBase coverageParsingStrategy,
										 List<String> fileNames, List<String> uniformPaths)
			throws SolmeRioException {
		// The loop below reads these results by position, so it relies on one result per path, in
		// input order.
		List<TokenElementInfo> tokenElementInfos = tokenElementIndexCache.getValues(uniformPaths);
		List<CoverageAdjustmentData> coverageAdjustmentData = tokenElementLineInfoIndex.getCoverageAdjustmentData(uniformPaths);

		for (int j = 0; j < fileNames.size(); j++) {
			String fileName = fileNames.get(j);
			String uniformPath = uniformPaths.get(j);
			TokenElementInfo tokenElementInfo = tokenElementInfos.get(j);
			CompactLines coverableLines = coverageAdjustmentData.get(j).rawCoverableLines();

			// A file with no element or no coverable lines is skipped without a log message.
			if (tokenElementInfo == null || coverableLines == null) {
				continue;
			}

			if (!LanguageGroups.C_AND_DERIVATIVES.contains(tokenElementInfo.getLanguage())) {
				LOGGER.warn(
						"Failed to import coverage for file {}. Because file has no C-derivative language." + " Language is {}.",
						fileName, tokenElementInfo.getLanguage().getReadableName());
				continue;
			}

			try {
				coverageParsingStrategy.importCoverage(fileName, uniformPath, tokenElementInfo, coverableLines);
			} catch (SolmeRioException exception) {
				// The first failing file aborts the remaining files and batches, and its name is
				// added to the error.
				throw new SolmeRioException(String.format("Failed to import coverage for file '%s'.", fileName),
						exception);
			}
		}
	}

	private void importCoverageUsingCfgAnalysis() {
		BullseyeCFGStrategy parser = new BullseyeCFGStrategy(this.reportHandler, this.lineCoverageInfoRetriever,
				cfgProvider);
		try {
			this.importCoverage(parser);
		} catch (SolmeRioException exception) {
			LOGGER.error("Could not retrieve coverage information using control flow analysis.", exception);
		}
	}

	private void importCoverageUsingSimpleHeuristic() throws StorageException {
		BullseyeSimpleHeuristicStrategy parser = new BullseyeSimpleHeuristicStrategy(this.reportHandler,
				this.lineCoverageInfoRetriever);
		try {
			this.importCoverage(parser);
		} catch (SolmeRioException exception) {
			LOGGER.error("Could not retrieve coverage information using simple heuristic.", exception);
			throw new StorageException(exception);
		}
	}
}
