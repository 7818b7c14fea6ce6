package org.solmerio.engine.sourcecode.coverage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.FileInfo;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestInfo;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestwiseCoverageReport;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.region.RegionSet;

/** The rules of the coverage model that the coverage uploads rest on. */
class CoverageModelTest {

	/**
	 * A line keeps the strongest coverage it was given, whatever the order; merged infos take the later timestamps;
	 * coverage extended to a multi-line statement gives all its lines the strongest coverage of one of them.
	 */
	@Test
	void lineCoverageKeepsTheStrongestCoverageOfALine() {
		LineCoverageInfo first = new LineCoverageInfo(100, 50, false);
		first.addLineCoverage(1, ELineCoverage.FULLY_COVERED);
		first.addLineCoverage(1, ELineCoverage.NOT_COVERED);
		first.addLineCoverage(2, ELineCoverage.NOT_COVERED);
		LineCoverageInfo second = new LineCoverageInfo(200, 40, true);
		second.addLineCoverage(2, ELineCoverage.PARTIALLY_COVERED);
		second.addLineCoverage(3, ELineCoverage.NOT_COVERED);

		LineCoverageInfo merged = LineCoverageInfo.mergeInfos(first, second);
		assertEquals(List.of(1), merged.getFullyCoveredLines().asSortedList());
		assertEquals(List.of(2), merged.getPartiallyCoveredLines().asSortedList());
		assertEquals(List.of(3), merged.getUncoveredLines().asSortedList());
		assertEquals(200, merged.getUploadCommitTimestamp());
		assertEquals(50, merged.getCodeCommitTimestamp());
		assertTrue(merged.isMethodAccurate());

		RegionSet statements = new RegionSet();
		statements.add(new Region(3, 5));
		merged.addLineCoverage(4, ELineCoverage.FULLY_COVERED);
		merged.extendCoverageToStatements(statements);
		assertEquals(List.of(1, 3, 4, 5), merged.getFullyCoveredLines().asSortedList());
		assertEquals(List.of(2), merged.getPartiallyCoveredLines().asSortedList());
	}

	/**
	 * Execution units of the same path (e.g. from two merged branches) merge to the worst result, the longest duration
	 * and all their tests once, with the hash of the first.
	 */
	@Test
	void executionUnitsMergeToWorstResultAndAllTests() {
		ExecutionUnit first = unit(null, 2.0, "a", "b");
		first.setHash("first");
		ExecutionUnit second = unit(ETestExecutionResult.FAILURE, 3.5, "b", "c");
		ExecutionUnit third = unit(ETestExecutionResult.SKIPPED, null, "d");

		ExecutionUnit merged = ExecutionUnit.merge(List.of(first, second, third));
		assertEquals(ETestExecutionResult.FAILURE, merged.getResult());
		assertEquals(3.5, merged.getDurationSeconds());
		assertEquals(List.of("a", "b", "c", "d"), merged.getTests());
		assertEquals("first", merged.getHash());
		assertEquals(ETestExecutionResult.PASSED, ExecutionUnit.merge(List.of(unit(null, null), unit(null, null)))
				.getResult());
	}

	/** The coverage of a coverage unit is stored by Java serialization and reads back with its lines. */
	@Test
	void rangeCoverageReadsBackFromStorage() throws Exception {
		MultiFileRangeCoverageInfo coverage = new MultiFileRangeCoverageInfo(1234);
		coverage.addLineCoverage("src/A.java", lines(1, 2, 3));
		coverage.addLineCoverage("src/A.java", lines(7));
		coverage.addLineCoverage("src/B.java", lines(4));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(coverage);
		}
		MultiFileRangeCoverageInfo read;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			read = (MultiFileRangeCoverageInfo) in.readObject();
		}
		assertEquals(1234, read.getTimestamp());
		assertEquals(Map.of("src/A.java", lines(1, 2, 3, 7), "src/B.java", lines(4)), read.getCoverage());
	}

	/** Added coverage unites its lines with those of the same path and stays as it was. */
	@Test
	void addedRangeCoverageUnitesLines() {
		MultiFileRangeCoverageInfo coverage = new MultiFileRangeCoverageInfo(1);
		coverage.addLineCoverage("src/A.java", lines(1, 2));
		MultiFileRangeCoverageInfo other = new MultiFileRangeCoverageInfo(2);
		other.addLineCoverage("src/A.java", lines(5));

		coverage.addLineCoverage(other);
		coverage.addLineCoverage("src/A.java", lines(9));
		assertEquals(Map.of("src/A.java", lines(1, 2, 5, 9)), coverage.getCoverage());
		assertEquals(Map.of("src/A.java", lines(5)), other.getCoverage());
	}

	/**
	 * A testwise coverage report as the compaction of uploads writes it (version 2, coverage keyed by file index, lines
	 * as ranges) reads back equal.
	 */
	@Test
	void testwiseReportWrittenAsJsonReadsBack() throws Exception {
		TestwiseCoverageReport report = new TestwiseCoverageReport(2, false, true,
				List.of(new FileInfo("src/A.java", lines(1, 2, 3, 9))),
				List.of(new TestInfo("T/test", 0.25, ETestExecutionResult.ERROR, Map.of("0", lines(2, 3, 9)))));

		String json = JsonUtils.serializeToJSON(report);
		assertTrue(json.contains("\"2-3,9\""), json);
		assertEquals(report, JsonUtils.deserializeFromJson(json, TestwiseCoverageReport.class));
	}

	private static ExecutionUnit unit(ETestExecutionResult result, Double duration, String... tests) {
		ExecutionUnit unit = new ExecutionUnit("-execution-unit-/suite");
		unit.setResult(result);
		unit.setDurationSeconds(duration);
		for (String test : tests) {
			unit.addTest(test);
		}
		return unit;
	}

	private static CompactLines lines(int... lines) {
		CompactLines result = new CompactLines();
		for (int line : lines) {
			result.add(line);
		}
		return result;
	}
}
