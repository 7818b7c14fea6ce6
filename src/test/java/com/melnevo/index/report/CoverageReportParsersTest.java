package com.melnevo.index.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;

import com.melnevo.core.concurrency.ExecuteInParallelBatchesFunction;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoLineCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoTestExecution;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.report.parser.IPathPrefixedReportParser;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.reportparser.parser.ReportParserException;

/**
 * Parses small coverage reports as the external-analysis upload does: the format named in the upload picks the parser
 * from {@link ReportParserFactory}, which is initialized with the project's path lookup and resolves the report's
 * paths to the project's files.
 */
class CoverageReportParsersTest {

	private static final String FOO = "src/main/java/org/example/Foo.java";

	/**
	 * JaCoCo: a line with only covered instructions is fully covered, one with missed and covered ones partially, one
	 * with nothing covered not covered; the package path is matched to the project file, unknown files are dropped.
	 */
	@Test
	void jacocoReportGivesLineCoverageOfProjectFiles() throws Exception {
		ExternalAnalysisImportInfos infos = parse("jacoco", """
				<?xml version="1.0" encoding="UTF-8"?>
				<report name="example"><package name="org/example">
				  <class name="org/example/Foo" sourcefilename="Foo.java"/>
				  <sourcefile name="Foo.java">
				    <line nr="3" mi="0" ci="2" mb="0" cb="0"/>
				    <line nr="4" mi="1" ci="1" mb="1" cb="1"/>
				    <line nr="5" mi="2" ci="0" mb="0" cb="0"/>
				  </sourcefile>
				  <sourcefile name="Gone.java"><line nr="1" mi="0" ci="1"/></sourcefile>
				</package></report>
				""", "");

		LineCoverageInfo coverage = singleLineCoverage(infos, FOO);
		assertEquals(List.of(3), coverage.getFullyCoveredLines().asSortedList());
		assertEquals(List.of(4), coverage.getPartiallyCoveredLines().asSortedList());
		assertEquals(List.of(5), coverage.getUncoveredLines().asSortedList());
	}

	/** Compact coverage: the listed lines of each file, with the upload's path prefix put before the report's paths. */
	@Test
	void compactCoverageReportGivesLineCoverageUnderPathPrefix() throws Exception {
		ExternalAnalysisImportInfos infos = parse("MELNEVO_COMPACT_COVERAGE", """
				{"version": 1, "coverage": [{"filePath": "org/example/Foo.java",
				  "fullyCoveredLines": [1, 2], "partiallyCoveredLines": [7], "uncoveredLines": [9]}]}
				""", "src/main/java");

		LineCoverageInfo coverage = singleLineCoverage(infos, FOO);
		assertEquals(List.of(1, 2), coverage.getFullyCoveredLines().asSortedList());
		assertEquals(List.of(7), coverage.getPartiallyCoveredLines().asSortedList());
		assertEquals(List.of(9), coverage.getUncoveredLines().asSortedList());
	}

	/**
	 * Testwise coverage (version 2): coverage keys are indexes into the report's file list; each test gets its own
	 * coverage unit with the coverable lines of the file, and only a test with a result or a duration is recorded as
	 * executed (a duration alone counts as passed). Tests of an execution unit are named below it.
	 */
	@Test
	void testwiseCoverageReportGivesCoveragePerTestAndExecutions() throws Exception {
		ExternalAnalysisImportInfos infos = parse("testwise_coverage", """
				{"version": 2, "files": [{"path": "org/example/Foo.java", "coverableLines": "3-9"}],
				 "tests": [
				  {"uniformPath": "FooTest/ok", "result": "FAILURE", "duration": 1.5, "coverage": {"0": "3-4,8"}},
				  {"uniformPath": "FooTest/timed", "duration": 0.5, "coverage": {"0": "5"}},
				  {"uniformPath": "FooTest/coverageOnly", "coverage": {"0": "6"}}],
				 "executionUnits": [{"uniformPath": "suite", "result": "PASSED",
				  "tests": [{"uniformPath": "inner", "result": "PASSED", "coverage": {"0": "9"}}]}]}
				""", "");

		Map<String, MultiFileRangeCoverageInfo> coverage = infos
				.filterByType(ExternalAnalysisImportInfoMultiFileRangeCoverage.class).stream().collect(Collectors
						.toMap(ExternalAnalysisImportInfoMultiFileRangeCoverage::getUniformPath, info -> info.getData()));
		MultiFileRangeCoverageInfo ok = coverage.get("-test-execution-/FooTest/ok");
		assertEquals(List.of(3, 4, 8), ok.getCoverage().get(FOO).asSortedList());
		assertEquals(List.of(3, 4, 5, 6, 7, 8, 9), ok.getCoverableLines().get(FOO).asSortedList());
		assertEquals(List.of(6), coverage.get("-test-execution-/FooTest/coverageOnly").getCoverage().get(FOO)
				.asSortedList());
		assertEquals(List.of(9), coverage.get("-test-execution-/suite/inner").getCoverage().get(FOO).asSortedList());

		Map<String, TestExecution> executions = infos.filterByType(ExternalAnalysisImportInfoTestExecution.class)
				.stream().map(ExternalAnalysisImportInfoTestExecution::getData)
				.collect(Collectors.toMap(TestExecution::getUniformPath, Function.identity()));
		assertEquals(
				Map.of("-test-execution-/FooTest/ok", ETestExecutionResult.FAILURE, "-test-execution-/FooTest/timed",
						ETestExecutionResult.PASSED, "-test-execution-/suite/inner", ETestExecutionResult.PASSED),
				executions.entrySet().stream()
						.collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getResult())));
	}

	/** A report that is not of its format, or of an unknown version of it, is refused. */
	@Test
	void malformedReportsAreRefused() {
		assertThrows(ReportParserException.class, () -> parse("jacoco", "<report><package name=\"a\">", ""));
		assertThrows(ReportParserException.class, () -> parse("jacoco",
				"<report><package name=\"a\"><sourcefile name=\"A.java\"><line nr=\"x\"/></sourcefile></package></report>",
				""));
		assertThrows(ReportParserException.class,
				() -> parse("melnevo_compact_coverage", "{\"version\": 2, \"coverage\": []}", ""));
		assertThrows(ReportParserException.class, () -> parse("testwise_coverage", "{\"tests\": 3}", ""));
	}

	/** Creates the parser of the named format as the upload does and parses the report for a two-file project. */
	private static ExternalAnalysisImportInfos parse(String formatName, String report, String pathPrefix)
			throws Exception {
		EReportFormat format = EReportFormat.tryParse(formatName).orElseThrow();
		PathLookupIndex pathLookup = new PathLookupIndex(new InMemoryStore());
		pathLookup.addPaths(List.of(FOO, "src/main/java/org/example/Bar.java"));
		IReportParser parser = ReportParserFactory.createParser(format);
		parser.init(null, new TokenElementIndexCache(new TokenElementIndex(new InMemoryStore()), List.of()), null,
				null, pathLookup, null, null, null, null, false,
				ExecuteInParallelBatchesFunction.createSingleThreadedExecutor(), null);
		((IPathPrefixedReportParser) parser).setPathPrefix(pathPrefix);
		parser.parseStringReport(report, "upload/report");
		return parser.getInfos();
	}

	private static LineCoverageInfo singleLineCoverage(ExternalAnalysisImportInfos infos, String uniformPath) {
		List<ExternalAnalysisImportInfoLineCoverage> lineCoverage = infos
				.filterByType(ExternalAnalysisImportInfoLineCoverage.class);
		assertEquals(List.of(uniformPath), lineCoverage.stream().map(info -> info.getUniformPath()).toList());
		return lineCoverage.get(0).getData();
	}
}
