/*
 * Reads testwise coverage reports from JSON, logs warnings for tests and execution units that lack
 * a result, and hands the report to a version-specific builder. The builder fills a
 * TestwiseCoverageInfoRetriever and resolves report paths through resolveReportPath, which adds a
 * plausibility check per file when possible. Later, convertToImportInfos widens each unit's
 * covered lines to whole statements before turning the retriever's data into import infos. Parsing
 * must therefore run before the import infos are created.
 */
package com.melnevo.index.report.coverage.testwise_coverage;

import com.melnevo.index.report.coverage.CoverageReportParserInvokerBase;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.resource.CoverageAdjustmentData;
import com.melnevo.index.resource.path_lookup.IPathMatchingPlausibilityCheck;
import com.melnevo.index.testcoverage.TestCoverageUtils;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.ExecutionUnitInfo;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestInfo;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestwiseCoverageReport;
import org.solmerio.lib.commons.collections.CompactLines;

/**
 * Parses testwise JSON coverage reports in the Testwise Coverage Format (TWCF).
 */
public class TestwiseCoverageReportParser extends CoverageReportParserInvokerBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Caps how many uniform paths a warning names, so that reports with many affected tests do not
	 * produce huge log lines.
	 */
	private static final int MAX_NAMED_PATHS_IN_WARNING = 10;

	@Override
	public void parseCoverageReport(
			String report,
			CoverageInfoRetriever coverageInfoRetriever
	) throws ReportParserException {
		try {
			TestwiseCoverageReport testwiseCoverageReport = JsonUtils.deserializeFromJson(report, TestwiseCoverageReport.class);

			// The version decides both which builder is used and whether empty tests are left out
			// of the missing-result warning.
			boolean versionOne = testwiseCoverageReport.getVersion() == 1;
			logWarningsForMissingResults(testwiseCoverageReport, versionOne);

			// The builders write into the testwise retriever, so any other retriever kind is
			// rejected with a ReportParserException.
			if (!(coverageInfoRetriever instanceof TestwiseCoverageInfoRetriever testwiseCoverageInfoRetriever)) {
				throw new ReportParserException("Testwise coverage can only be read into a "
						+ TestwiseCoverageInfoRetriever.class.getSimpleName());
			}
			// The builder calls this once per report file with that file's covered lines, so each
			// plausibility check sees only the lines of its own file.
			TestInfoContainerBuilder.IReportPathResolver pathResolver = this::resolveReportPath;
			TestInfoContainerBuilder testInfoContainerBuilder;
			if (versionOne) {
				testInfoContainerBuilder = new TestInfoContainerBuilderV1(testwiseCoverageInfoRetriever, pathResolver);
			} else {
				testInfoContainerBuilder = new TestInfoContainerBuilderV2(testwiseCoverageInfoRetriever, pathResolver);
			}
			testInfoContainerBuilder.build(testwiseCoverageReport);
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	private static void logWarningsForMissingResults(TestwiseCoverageReport testwiseCoverageReport, boolean versionOne) {
		// Tests are checked both at the top level and nested inside execution units.
		Stream<TestInfo> tests = Stream.concat(
				testwiseCoverageReport.tests.stream(),
				testwiseCoverageReport.executionUnits.stream().map(ExecutionUnitInfo::getTests).flatMap(Collection::stream)
		);

		if (versionOne) {
			// For version one, tests whose isEmpty returns true are not reported as missing a
			// result.
			tests = tests.filter(test -> !test.isEmpty());
		}

		List<String> testsWithoutResult = collectPathsForMessage(tests
				.filter(test -> test.result == null)
				.map(test -> test.uniformPath)
		);
		if (!testsWithoutResult.isEmpty()) {
			LOGGER.warn("The testwise coverage report contains tests without a result, although the format requires it. Tests that contain neither a result nor a duration are not recorded as executed at all, only their coverage is imported. Tests that contain only a duration fall back to the default result PASSED. Affected tests: {}", formatPathsForMessage(testsWithoutResult));
		}

		List<String> executionUnitsWithoutResult = collectPathsForMessage(testwiseCoverageReport.executionUnits.stream()
				.filter(executionUnit -> executionUnit.getResult() == null)
				.map(ExecutionUnitInfo::getUniformPath)
		);
		if (!executionUnitsWithoutResult.isEmpty()) {
			LOGGER.warn("The testwise coverage report contains execution units without a result, although the format requires it. Those execution units are imported without a result. Affected execution units: {}", formatPathsForMessage(executionUnitsWithoutResult));
		}
	}

	private static List<String> collectPathsForMessage(Stream<String> uniformPaths) {
		// One path more than the cap is taken, so formatPathsForMessage can tell that more exist
		// without draining the stream. For example, 25 affected tests yield 11 paths, of which 10
		// are named followed by "... (and more)".
		return uniformPaths.limit(MAX_NAMED_PATHS_IN_WARNING + 1).toList();
	}

	private static String formatPathsForMessage(List<String> uniformPaths) {
		String pathsForMessage = uniformPaths.stream().limit(MAX_NAMED_PATHS_IN_WARNING).collect(Collectors.joining(", "));
		if (uniformPaths.size() > MAX_NAMED_PATHS_IN_WARNING) {
			pathsForMessage += ", ... (and more)";
		}
		return pathsForMessage;
	}

	/**
	 * Resolves a file path of the report to a uniform path of the project. Unless disabled, only files whose length
	 * fits the lines the report covers in them are accepted.
	 */
	private Optional<String> resolveReportPath(String reportPath, CompactLines coveredLines) throws StorageException {
		// Stays null when the check is disabled or no line info index is available, and it is
		// passed on as null in that case.
		IPathMatchingPlausibilityCheck plausibilityCheck = null;
		if (!disablePlausibilityCheckForPathMapping && tokenElementLineInfoIndex != null) {
			plausibilityCheck = new TestWiseCoveragePathMatchingPlausibilityCheck(tokenElementLineInfoIndex,
					coveredLines);
		}
		return resolvePath(reportPath, plausibilityCheck);
	}

	@Override
	protected CoverageInfoRetriever createCoverageInfoRetriever() {
		return new TestwiseCoverageInfoRetriever();
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		ExternalAnalysisImportInfos infos = super.convertToImportInfos();
		// Only the testwise retriever carries per-unit coverage that needs adjusting. Other
		// retriever kinds keep just the base infos.
		if (getCoverageInfoRetriever() instanceof TestwiseCoverageInfoRetriever testwiseCoverageInfoRetriever) {
			adjustTestwiseCoverageToEntities(testwiseCoverageInfoRetriever);
			infos.addAll(testwiseCoverageInfoRetriever.createImportInfos());
		}
		return infos;
	}

	/** Extends the covered lines of each test and execution unit to the statements of the files. */
	private void adjustTestwiseCoverageToEntities(TestwiseCoverageInfoRetriever testwiseCoverageInfoRetriever)
			throws StorageException {
		// Without a line info index, the covered lines stay exactly as reported.
		if (tokenElementLineInfoIndex == null) {
			return;
		}
		// The cache also stores empty Optionals. A null from get therefore means "not looked up
		// yet", and each path hits the index only once, even when many units cover it.
		Map<String, Optional<CoverageAdjustmentData>> adjustmentDataByPath = new HashMap<>();
		for (MultiFileRangeCoverageInfo coverage : testwiseCoverageInfoRetriever.getCoverageByUnitPath().values()) {
			for (Map.Entry<String, CompactLines> fileCoverage : coverage.getCoverage().entrySet()) {
				String uniformPath = fileCoverage.getKey();
				Optional<CoverageAdjustmentData> adjustmentData = adjustmentDataByPath.get(uniformPath);
				if (adjustmentData == null) {
					adjustmentData = tokenElementLineInfoIndex.getCoverageAdjustmentData(uniformPath);
					adjustmentDataByPath.put(uniformPath, adjustmentData);
				}
				// Files for which the index has no adjustment data keep their raw covered lines.
				if (adjustmentData.isEmpty()) {
					continue;
				}
				// The lines are wrapped as fully covered line coverage so the shared statement
				// adjustment can work on them. The adjusted lines are then written back through
				// the map entry.
				LineCoverageInfo lineCoverage = new LineCoverageInfo(false);
				for (int line : fileCoverage.getValue()) {
					lineCoverage.addLineCoverage(line, ELineCoverage.FULLY_COVERED);
				}
				adjustCoverageToEntities(adjustmentData.get(), lineCoverage);
				fileCoverage.setValue(lineCoverage.getCoveredLines());
			}
		}
	}

	@Override
	protected void adjustCoverageToEntities(CoverageAdjustmentData coverageAdjustmentData,
											LineCoverageInfo coverage) {
		// Line coverage is widened to whole statements using the file's adjustment data.
		TestCoverageUtils.adjustCoverageToStatements(coverage, coverageAdjustmentData);
	}

}
