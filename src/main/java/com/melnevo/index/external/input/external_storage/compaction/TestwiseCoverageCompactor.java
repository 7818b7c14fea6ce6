/*
 * Gathers pre-parsed coverage, test execution and execution unit infos through accept, then turns
 * them in buildReports into at most two reports: one testwise coverage JSON and one pre-parsed
 * report of the units it cannot compact. accept fills the path-keyed maps and notes the paths of
 * units from partial and method-accurate reports. buildReports first decides which paths are
 * uncompactable and moves their data out of the maps, and only then derives the file list and test
 * entries from what is left. Files are sorted by path, and each coverage map is rekeyed from file
 * path to that file's position in the sorted list. The fields are filled as calls arrive and never
 * reset, so all accept calls must come before buildReports.
 */
package com.melnevo.index.external.input.external_storage.compaction;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoExecutionUnit;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoTestExecution;
import com.melnevo.index.report.EReportFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.ExecutionUnitInfo;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.FileInfo;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestInfo;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestwiseCoverageReport;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Collects pre-parsed coverage, test execution and execution unit infos and combines them into a single testwise
 * coverage report.
 * <p>
 * Coverage units that a single testwise coverage report cannot express (e.g. units of partial or method-accurate
 * reports) are not compacted, but kept as pre-parsed data in a separate report.
 */
/* package */class TestwiseCoverageCompactor implements IReportCompactor {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String TESTWISE_COVERAGE_REPORT_FILE_NAME = "testwise-coverage.json";

	/** File that the uncompactable coverage unit infos are stored in. */
	private static final String UNCOMPACTABLE_UNITS_REPORT_FILE_NAME = "testwise-coverage-units.json";

	/** Maximum number of uniform paths included in the log message about uncompactable coverage units. */
	private static final int MAX_LOGGED_UNCOMPACTABLE_PATHS = 20;

	/** Coverage for each coverage unit path. */
	private final Map<String, MultiFileRangeCoverageInfo> coverageByPath = new LinkedHashMap<>();

	/** All test executions by uniform path. */
	private final Map<String, TestExecution> testExecutionsByPath = new LinkedHashMap<>();

	/** All execution units by uniform path. */
	private final Map<String, ExecutionUnit> executionUnitsByPath = new LinkedHashMap<>();

	/** All files by uniform path. */
	private final Map<String, FileInfo> filesByPath = new LinkedHashMap<>();

	/** Tests that do not belong to an execution unit. */
	private final List<TestInfo> tests = new ArrayList<>();

	/** Tests that belong to an execution unit, by uniform path. */
	private final Map<String, TestInfo> childTestsByPath = new HashMap<>();

	/** Paths of coverage units from partial reports, which are not compacted. */
	private final Set<String> pathsOfPartialUnits = new TreeSet<>();

	/** Paths of coverage units from method-accurate reports, which are not compacted. */
	private final Set<String> pathsOfMethodAccurateUnits = new TreeSet<>();

	/**
	 * Raw report content is always declined, so this compactor only receives data through the
	 * pre-parsed accept overload below.
	 */
	@Override
	public boolean accept(EReportFormat reportFormat, String reportFileName, String reportContent) {
		return false;
	}

	@Override
	public boolean accept(ExternalAnalysisImportInfo<?> importInfo) {
		// True means the data is now held in these maps and will come out of buildReports; false
		// means the info is not taken, which includes partial and method-accurate infos, whose
		// paths are still noted.
		switch (importInfo) {
		case ExternalAnalysisImportInfoMultiFileRangeCoverage coverage -> {
			// The partial check runs first, so an info flagged both partial and method-accurate is
			// counted only among the partial paths in the log message.
			if (coverage.isPartOfPartialReport()) {
				pathsOfPartialUnits.add(coverage.getUniformPath());
				return false;
			}
			if (coverage.isPartOfMethodAccurateReport()) {
				pathsOfMethodAccurateUnits.add(coverage.getUniformPath());
				return false;
			}

			// Several coverage infos for one path are merged, not replaced.
			mergeCoverage(coverage.getUniformPath(), coverage.getData());
		}
		case ExternalAnalysisImportInfoTestExecution testExecution -> {
			if (testExecution.isPartOfPartialReport()) {
				pathsOfPartialUnits.add(testExecution.getUniformPath());
				return false;
			}
			// A later test execution for the same path replaces the earlier one, unlike coverage,
			// which is merged.
			testExecutionsByPath.put(testExecution.getUniformPath(), testExecution.getData());
		}
		case ExternalAnalysisImportInfoExecutionUnit executionUnit -> executionUnitsByPath
				.put(executionUnit.getUniformPath(), executionUnit.getData());
		default -> {
			return false;
		}
		}
		return true;
	}

	private void mergeCoverage(String path, MultiFileRangeCoverageInfo coverage) {
		// The first info's timestamp seeds the entry, and the max keeps the newest: infos stamped
		// 5 and then 9 leave 9, in either order.
		MultiFileRangeCoverageInfo merged = coverageByPath.computeIfAbsent(path,
				s -> new MultiFileRangeCoverageInfo(coverage.getTimestamp()));
		merged.setTimestamp(Math.max(merged.getTimestamp(), coverage.getTimestamp()));
		coverage.getCoverage().forEach(merged::addLineCoverage);
		coverage.getCoverableLines().forEach(merged::addCoverableLines);
	}

	@Override
	public Collection<ExternalAnalysisImportInfoReport> buildReports() {
		// Removal must happen before the testwise report is built, because collectFiles and
		// collectTestExecution read whatever remains in the maps.
		Set<String> uncompactablePaths = determineUncompactablePaths();
		logUncompactableUnits(uncompactablePaths);
		List<ExternalAnalysisImportInfo<?>> uncompactableInfos = removeUncompactableUnits(uncompactablePaths);

		List<ExternalAnalysisImportInfoReport> reports = new ArrayList<>(buildTestwiseCoverageReport());
		reports.addAll(buildUncompactableUnitsReport(uncompactableInfos));
		return reports;
	}

	/** Builds the compacted testwise coverage report from the collected, compactable data. */
	private Collection<ExternalAnalysisImportInfoReport> buildTestwiseCoverageReport() {
		// This check runs after removal, so when every unit turned out uncompactable, no testwise
		// report is produced.
		if (coverageByPath.isEmpty() && testExecutionsByPath.isEmpty() && executionUnitsByPath.isEmpty()) {
			return List.of();
		}
		// Both steps fill filesByPath, tests and childTestsByPath, which buildIndexedReport reads,
		// so they must run first.
		collectFiles();
		testExecutionsByPath.forEach(this::collectTestExecution);

		ExternalAnalysisImportInfoReport.Builder builder = new ExternalAnalysisImportInfoReport.Builder("",
				EReportFormat.TESTWISE_COVERAGE);
		builder.addReport(TESTWISE_COVERAGE_REPORT_FILE_NAME, JsonUtils.serializeToJSON(buildIndexedReport()));
		return builder.build().filterByType(ExternalAnalysisImportInfoReport.class);
	}

	/**
	 * Determines the uniform paths of coverage units that cannot be represented in a single testwise coverage report
	 * and will therefore keep their pre-parsed data.
	 */
	private Set<String> determineUncompactablePaths() {
		// A TreeSet keeps the paths sorted, which fixes the order of the logged paths and of the
		// infos in the uncompactable report.
		Set<String> paths = new TreeSet<>(pathsOfPartialUnits);
		paths.addAll(pathsOfMethodAccurateUnits);
		// Coverage with neither a test execution nor an execution unit at the same path has no
		// entry to attach to.
		coverageByPath.keySet().stream()
				.filter(path -> !testExecutionsByPath.containsKey(path) && !executionUnitsByPath.containsKey(path))
				.forEach(paths::add);
		// A test that names an execution unit that was never collected cannot be nested and stays
		// pre-parsed.
		testExecutionsByPath.forEach((path, testExecution) -> {
			String executionUnitPath = testExecution.getExecutionUnit();
			if (executionUnitPath != null && !executionUnitsByPath.containsKey(executionUnitPath)) {
				paths.add(path);
			}
		});

		// A unit is kept or compacted as a whole: if unit "u" lists tests "u/a" and "u/b" and
		// "u/a" is uncompactable, then "u" and "u/b" are added too.
		executionUnitsByPath.forEach((path, executionUnit) -> {
			if (paths.contains(path) || executionUnit.getTests().stream().anyMatch(paths::contains)) {
				paths.add(path);
				paths.addAll(executionUnit.getTests());
			}
		});
		return paths;
	}

	private void logUncompactableUnits(Set<String> uncompactablePaths) {
		if (uncompactablePaths.isEmpty()) {
			return;
		}
		// The partial and method-accurate counts can be lower than the total, because units and
		// tests pulled in through their execution unit are in neither set.
		LOGGER.info(
				"Keeping the data of {} coverage unit(s) pre-parsed instead of compacting it, as a single testwise coverage report cannot express it. {} of them are part of a partial report, {} of a method-accurate report. Showing at most {} of them: {}",
				uncompactablePaths.size(), pathsOfPartialUnits.size(), pathsOfMethodAccurateUnits.size(),
				MAX_LOGGED_UNCOMPACTABLE_PATHS, uncompactablePaths.stream().limit(MAX_LOGGED_UNCOMPACTABLE_PATHS)
						.toList());
	}

	/**
	 * Removes the coverage units that cannot be merged into the testwise coverage report from the collected, compactable
	 * data and returns their pre-parsed information to keep them unchanged.
	 */
	private List<ExternalAnalysisImportInfo<?>> removeUncompactableUnits(Set<String> uncompactablePaths) {
		List<ExternalAnalysisImportInfo<?>> infos = new ArrayList<>();
		// A path noted only from partial or method-accurate infos has nothing in the maps, so it
		// adds no info here.
		for (String path : uncompactablePaths) {
			Optional.ofNullable(coverageByPath.remove(path)).ifPresent(coverage -> {
				// The merged coverage goes back out as a single pre-parsed info, so several infos
				// of one path leave as one.
				infos.add(new ExternalAnalysisImportInfoMultiFileRangeCoverage(path, coverage, false, false));
			});
			Optional.ofNullable(testExecutionsByPath.remove(path)).ifPresent(testExecution -> {
				infos.add(new ExternalAnalysisImportInfoTestExecution(path, testExecution, false));
			});
			Optional.ofNullable(executionUnitsByPath.remove(path)).ifPresent(executionUnit -> {
				infos.add(new ExternalAnalysisImportInfoExecutionUnit(path, executionUnit));
			});
		}
		return infos;
	}

	/** Builds a combined report from the collected, but uncompactable coverage unit infos. */
	private static Collection<ExternalAnalysisImportInfoReport> buildUncompactableUnitsReport(
			List<ExternalAnalysisImportInfo<?>> uncompactableInfos) {
		// No uncompactable data means no second report.
		if (uncompactableInfos.isEmpty()) {
			return List.of();
		}
		return ExternalAnalysisImportInfoReport
				.buildPreparsedReport(UNCOMPACTABLE_UNITS_REPORT_FILE_NAME, uncompactableInfos)
				.filterByType(ExternalAnalysisImportInfoReport.class);
	}

	private void collectTestExecution(String path, TestExecution testExecution) {
		TestInfo testInfo = createTestInfo(path, testExecution, getCoverage(path));
		// Child tests are held by path until their unit is built, so a child test reaches the
		// report only if its unit lists its path.
		if (testExecution.getExecutionUnit() != null) {
			childTestsByPath.put(path, testInfo);
		} else {
			tests.add(testInfo);
		}
	}

	/**
	 * A missing entry yields an empty map, which createTestInfo turns into null.
	 */
	private Map<String, CompactLines> getCoverage(String path) {
		return Optional.ofNullable(coverageByPath.get(path)).map(MultiFileRangeCoverageInfo::getCoverage)
				.orElseGet(Map::of);
	}

	private void collectFiles() {
		// The first pass unions coverable lines per file across all units, so a file seen in
		// several units gets one FileInfo.
		MultiFileRangeCoverageInfo coverableLinesByPath = new MultiFileRangeCoverageInfo();
		for (MultiFileRangeCoverageInfo coverage : coverageByPath.values()) {
			coverage.getCoverableLines().forEach(coverableLinesByPath::addCoverableLines);
		}
		coverableLinesByPath.getCoverableLines()
				.forEach((path, coverableLines) -> filesByPath.put(path, new FileInfo(path, coverableLines)));

		for (MultiFileRangeCoverageInfo coverage : coverageByPath.values()) {
			// putIfAbsent keeps the entries with coverable lines and adds files that only appear
			// in covered lines, with null coverable lines.
			coverage.getCoverage().keySet().forEach(path -> filesByPath.putIfAbsent(path, new FileInfo(path, null)));
		}
	}

	private static TestInfo createTestInfo(String path, TestExecution testExecution,
			Map<String, CompactLines> coverage) {
		// Null rather than an empty map marks a test without coverage, which
		// withIndexedCoverageKeys then passes through unchanged.
		if (coverage.isEmpty()) {
			coverage = null;
		}
		return new TestInfo(getTestPathForTestExecution(path, testExecution), testExecution.getTestLocations(), null,
				null, testExecution.getDurationSeconds(), testExecution.getResult(),
				testExecution.getMessage().orElse(null), null, testExecution.getHash(), coverage, null,
				testExecution.getExternalLink(), testExecution.getAssociatedSpecItems());
	}

	/**
	 * Include only the part of the test name from the uniform path that is not already included in the parent execution
	 * unit.
	 */
	private static String getTestPathForTestExecution(String path, TestExecution testExecution) {
		String testPath = TestUniformPathUtils.convertCoverageUnitPathToTestName(path);
		if (testExecution.getExecutionUnit() == null) {
			return testPath;
		}
		// If the converted test name is the unit's converted name, then the separator, then "t",
		// stripping both prefixes leaves "t".
		return StringUtils.stripPrefix(
				StringUtils.stripPrefix(testPath,
						TestUniformPathUtils.convertCoverageUnitPathToTestName(testExecution.getExecutionUnit())),
				UniformPathUtils.SEPARATOR);
	}

	private ExecutionUnitInfo createExecutionUnitInfo(String path, ExecutionUnit executionUnit,
			Map<String, CompactLines> coverage) {
		// Children keep the order of the unit's own test list; coverage recorded for the unit's
		// path becomes the unit's coverage.
		List<TestInfo> childTests = executionUnit.getTests().stream()
				.map(testPath -> getChildTestInfo(testPath, executionUnit)).toList();
		ExecutionUnitInfo info = new ExecutionUnitInfo(TestUniformPathUtils.convertCoverageUnitPathToTestName(path),
				executionUnit.getResult(), executionUnit.getHash(), executionUnit.getDurationSeconds(), coverage,
				childTests);
		// The external link is set separately, after construction.
		info.setExternalLink(executionUnit.getExternalLink());
		return info;
	}

	private TestInfo getChildTestInfo(String testPath, ExecutionUnit executionUnit) {
		// A listed test without a collected test execution gets a minimal entry carrying the
		// unit's result, its name stripped by the unit data's own uniform path.
		return Optional.ofNullable(childTestsByPath.get(testPath)).orElseGet(() -> {
			return new TestInfo(
					StringUtils.stripPrefix(
							StringUtils
									.stripPrefix(TestUniformPathUtils.convertCoverageUnitPathToTestName(testPath),
											TestUniformPathUtils.convertCoverageUnitPathToTestName(
													executionUnit.getUniformPath())),
							UniformPathUtils.SEPARATOR),
					null, executionUnit.getResult(), null);
		});
	}

	private TestwiseCoverageReport buildIndexedReport() {
		// Units are built before the rekeying so their child tests, taken from childTestsByPath,
		// are rekeyed with them.
		List<ExecutionUnitInfo> executionUnits = executionUnitsByPath.entrySet().stream()
				.map(entry -> createExecutionUnitInfo(entry.getKey(), entry.getValue(), getCoverage(entry.getKey())))
				.toList();

		// Sorting by path makes the indices independent of the order in which infos arrived.
		List<FileInfo> sortedFiles = filesByPath.values().stream().sorted(Comparator.comparing(f -> f.path)).toList();
		Map<String, String> pathToIndex = buildPathToIndexMap(sortedFiles);

		List<TestInfo> indexedTests = tests.stream().map(test -> withIndexedCoverageKeys(test, pathToIndex)).toList();
		List<ExecutionUnitInfo> indexedExecutionUnits = executionUnits.stream()
				.map(executionUnit -> withIndexedCoverageKeys(executionUnit, pathToIndex)).toList();

		TestwiseCoverageReport report = new TestwiseCoverageReport(2, false, false, sortedFiles, indexedTests);
		report.executionUnits.addAll(indexedExecutionUnits);
		return report;
	}

	private static Map<String, String> buildPathToIndexMap(List<FileInfo> sortedFiles) {
		Map<String, String> pathToIndex = new HashMap<>();
		// For files "a.c" and "b.c" the indices are "0" and "1", so coverage {"b.c": lines}
		// becomes {"1": lines}.
		for (int i = 0; i < sortedFiles.size(); i++) {
			pathToIndex.put(sortedFiles.get(i).path, String.valueOf(i));
		}
		return pathToIndex;
	}

	private static TestInfo withIndexedCoverageKeys(TestInfo test, Map<String, String> pathToIndex) {
		// Tests without coverage are returned as they are.
		if (test.coverage == null) {
			return test;
		}
		return new TestInfo(test, test.duration, test.result, reindexCoverageKeys(test.coverage, pathToIndex),
				test.content);
	}

	private static ExecutionUnitInfo withIndexedCoverageKeys(ExecutionUnitInfo executionUnit,
			Map<String, String> pathToIndex) {
		List<TestInfo> indexedTests = executionUnit.getTests().stream()
				.map(test -> withIndexedCoverageKeys(test, pathToIndex)).toList();
		// The unit is rebuilt because both its coverage keys and its child tests change, and the
		// external link is copied again afterwards.
		ExecutionUnitInfo indexed = new ExecutionUnitInfo(executionUnit.getUniformPath(), executionUnit.getResult(),
				executionUnit.getHash(), executionUnit.getDurationSeconds(),
				reindexCoverageKeys(executionUnit.getCoverage(), pathToIndex), indexedTests);
		indexed.setExternalLink(executionUnit.getExternalLink());
		return indexed;
	}

	private static Map<String, CompactLines> reindexCoverageKeys(Map<String, CompactLines> coverage,
			Map<String, String> pathToIndex) {
		Map<String, CompactLines> result = new LinkedHashMap<>();
		for (Map.Entry<String, CompactLines> entry : coverage.entrySet()) {
			// Coverage for a file missing from the index is dropped, and the LinkedHashMap keeps
			// the remaining entries in their original order.
			String index = pathToIndex.get(entry.getKey());
			if (index != null) {
				result.put(index, entry.getValue());
			}
		}
		return result;
	}
}
