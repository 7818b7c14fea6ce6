package com.melnevo.index.report.coverage.testwise_coverage;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.ExecutionUnitInfo;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.FileCoverage;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.PathCoverage;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestInfo;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestwiseCoverageReport;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Reads a deserialized testwise coverage report (Testwise Coverage Format, TWCF) into a
 * {@link TestwiseCoverageInfoRetriever}: the coverage of each test and execution unit, the test executions and the
 * execution units. The file paths of the report are resolved to uniform paths of the project; coverage of files that
 * cannot be resolved is dropped.
 * <p>
 * Tests are stored under their test execution path ({@code -test-execution-/<test>}), execution units under their
 * execution unit path ({@code -execution-unit-/<unit>}); a test of an execution unit is named
 * {@code <unit>/<test>}. A test is recorded as executed only if it has a result or a duration (a missing result
 * then counts as {@link ETestExecutionResult#PASSED}); otherwise only its coverage is imported.
 * <p>
 * Subclasses implement the differences of the format versions: which tests are read and how the keys of the
 * {@link TestInfo#coverage coverage maps} name files.
 */
public abstract class TestInfoContainerBuilder {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Timestamp of coverage whose measurement time is not known. */
	private static final long UNKNOWN_TIMESTAMP = -1;

	/** Resolves a file path of a report to a uniform path of the project. */
	@FunctionalInterface
	public interface IReportPathResolver {

		/**
		 * Returns the uniform path the report path names, or empty if there is none. The covered lines (of the whole
		 * report) may be used to check the plausibility of the candidates.
		 */
		Optional<String> resolve(String reportPath, CompactLines coveredLines) throws StorageException;
	}

	/** The collector of the read data. */
	protected final TestwiseCoverageInfoRetriever retriever;

	/** Resolves the report paths. */
	private final IReportPathResolver pathResolver;

	/** The resolved uniform path of each report path; empty if unresolvable. */
	private final Map<String, Optional<String>> resolvedPaths = new HashMap<>();

	/** The timestamp of the coverage. */
	private long timestamp = UNKNOWN_TIMESTAMP;

	/** Constructor. */
	protected TestInfoContainerBuilder(TestwiseCoverageInfoRetriever retriever, IReportPathResolver pathResolver) {
		this.retriever = retriever;
		this.pathResolver = pathResolver;
	}

	/** Reads the report into the retriever. */
	public void build(TestwiseCoverageReport report) throws StorageException {
		prepare(report);
		retriever.setReportFlags(report.isPartial(), report.isMethodAccurate());
		if (report.creationTimestamp != null) {
			timestamp = report.creationTimestamp;
		}
		resolveAllPaths(report);

		for (TestInfo test : report.tests) {
			if (shouldImport(test)) {
				importTest(test, null);
			}
		}
		for (ExecutionUnitInfo executionUnit : report.executionUnits) {
			importExecutionUnit(executionUnit);
		}
		int unresolvedPaths = (int) resolvedPaths.values().stream().filter(Optional::isEmpty).count();
		if (unresolvedPaths > 0) {
			LOGGER.info("Ignored the coverage of {} of {} files of the testwise coverage report, as they could not "
					+ "be matched to files of the project", unresolvedPaths, resolvedPaths.size());
		}
	}

	/** Prepares the reading of the report, e.g. reads its file list. Does nothing by default. */
	protected void prepare(TestwiseCoverageReport report) {
		// nothing to prepare by default
	}

	/** Whether the test (not part of an execution unit) is imported at all. */
	protected abstract boolean shouldImport(TestInfo test);

	/** Returns the report path of the file that a key of a coverage map names. */
	protected abstract String resolveCoverageKey(String key);

	/** Returns the coverable lines of the report path, if the report lists them. */
	protected Optional<CompactLines> getCoverableLines(String reportPath) {
		return Optional.empty();
	}

	/** Returns the covered lines of a test by report path, from its path coverage and its coverage map. */
	private Map<String, CompactLines> getCoverageByReportPath(TestInfo test) {
		Map<String, CompactLines> coverage = new LinkedHashMap<>();
		if (test.paths != null) {
			for (PathCoverage pathCoverage : test.paths) {
				if (pathCoverage.files == null) {
					continue;
				}
				for (FileCoverage file : pathCoverage.files) {
					if (file.coveredLines == null || StringUtils.isEmpty(file.fileName)) {
						continue;
					}
					coverage.computeIfAbsent(concatenate(pathCoverage.path, file.fileName), path -> new CompactLines())
							.addAll(file.coveredLines);
				}
			}
		}
		addCoverageMap(test.coverage, coverage);
		return coverage;
	}

	private void addCoverageMap(@Nullable Map<String, CompactLines> coverageMap, Map<String, CompactLines> coverage) {
		if (coverageMap == null) {
			return;
		}
		coverageMap.forEach((key, lines) -> {
			if (lines != null) {
				coverage.computeIfAbsent(resolveCoverageKey(key), path -> new CompactLines()).addAll(lines);
			}
		});
	}

	private static String concatenate(@Nullable String directory, String fileName) {
		if (StringUtils.isEmpty(directory)) {
			return fileName;
		}
		return UniformPathUtils.concatenate(directory, fileName);
	}

	/**
	 * Resolves all report paths of the report once, checking each with the lines covered in it by all tests of the
	 * report.
	 */
	private void resolveAllPaths(TestwiseCoverageReport report) throws StorageException {
		Map<String, CompactLines> coveredLinesByReportPath = new LinkedHashMap<>();
		for (TestInfo test : report.tests) {
			mergeInto(coveredLinesByReportPath, getCoverageByReportPath(test));
		}
		for (ExecutionUnitInfo executionUnit : report.executionUnits) {
			Map<String, CompactLines> unitCoverage = new LinkedHashMap<>();
			addCoverageMap(executionUnit.getCoverage(), unitCoverage);
			mergeInto(coveredLinesByReportPath, unitCoverage);
			for (TestInfo test : executionUnit.getTests()) {
				mergeInto(coveredLinesByReportPath, getCoverageByReportPath(test));
			}
		}
		for (Map.Entry<String, CompactLines> entry : coveredLinesByReportPath.entrySet()) {
			resolvedPaths.put(entry.getKey(), pathResolver.resolve(entry.getKey(), entry.getValue()));
		}
	}

	private static void mergeInto(Map<String, CompactLines> target, Map<String, CompactLines> coverage) {
		coverage.forEach((path, lines) -> target.computeIfAbsent(path, key -> new CompactLines()).addAll(lines));
	}

	/** Stores the coverage of the test under the coverage unit path. */
	private void importCoverage(String unitPath, Map<String, CompactLines> coverageByReportPath) {
		coverageByReportPath.forEach((reportPath, lines) -> {
			Optional<String> uniformPath = resolvedPaths.getOrDefault(reportPath, Optional.empty());
			if (uniformPath.isEmpty() || lines.isEmpty()) {
				return;
			}
			retriever.addCoveredLines(unitPath, uniformPath.get(), lines, timestamp);
			getCoverableLines(reportPath).ifPresent(
					coverableLines -> retriever.addCoverableLines(unitPath, uniformPath.get(), coverableLines,
							timestamp));
		});
	}

	/**
	 * Imports a test, belonging to the given execution unit (or null). Returns the uniform path of its test
	 * execution, or empty if the test has no name.
	 */
	private Optional<String> importTest(TestInfo test, @Nullable ExecutionUnitContext executionUnit) {
		if (StringUtils.isEmpty(test.uniformPath) || StringUtils.isEmpty(test.uniformPath.replace("/", ""))) {
			LOGGER.warn("Ignoring a test without uniform path in the testwise coverage report");
			return Optional.empty();
		}
		String testName = test.uniformPath;
		if (executionUnit != null) {
			testName = executionUnit.name() + UniformPathUtils.SEPARATOR + testName;
		}
		TestExecution.Builder builder = TestExecution.Builder.fromRelativePath(testName);
		String testPath = builder.getUniformPath().toString();

		importCoverage(testPath, getCoverageByReportPath(test));

		if (test.result != null || test.duration != null) {
			builder.setResult(test.result != null ? test.result : ETestExecutionResult.PASSED);
			if (test.duration != null) {
				builder.setDurationInSeconds(Math.max(0, test.duration));
			}
			builder.setFailureMessage(test.message);
			builder.setHash(test.hash != null ? test.hash : test.content);
			if (test.externalLink != null) {
				builder.setExternalLink(test.externalLink);
			}
			builder.setTestLocations(test.testLocations);
			builder.setAssociatedSpecItems(test.associatedSpecItems);
			if (executionUnit != null) {
				builder.setExecutionUnit(executionUnit.path());
			}
			retriever.addTestExecution(builder.build());
		}
		return Optional.of(testPath);
	}

	/** Name (as in the report) and uniform path of an execution unit. */
	private record ExecutionUnitContext(String name, String path) {
	}

	private void importExecutionUnit(ExecutionUnitInfo info) {
		if (StringUtils.isEmpty(info.getUniformPath())
				|| StringUtils.isEmpty(info.getUniformPath().replace("/", ""))) {
			LOGGER.warn("Ignoring an execution unit without uniform path in the testwise coverage report");
			return;
		}
		String name = StringUtils.stripSuffix(StringUtils.stripPrefix(info.getUniformPath(), "/"), "/");
		String path = TestUniformPathUtils.convertToExecutionUnitUniformPath(name).toString();
		ExecutionUnitContext context = new ExecutionUnitContext(name, path);

		ExecutionUnit executionUnit = new ExecutionUnit(path);
		executionUnit.setResult(info.getResult());
		executionUnit.setHash(info.getHash());
		executionUnit.setDurationSeconds(info.getDurationSeconds());
		executionUnit.setExternalLink(info.getExternalLink());

		Map<String, CompactLines> unitCoverage = new LinkedHashMap<>();
		addCoverageMap(info.getCoverage(), unitCoverage);
		importCoverage(path, unitCoverage);

		List<TestInfo> tests = info.getTests();
		for (TestInfo test : tests) {
			importTest(test, context).ifPresent(executionUnit::addTest);
		}
		retriever.addExecutionUnit(executionUnit);
	}
}
