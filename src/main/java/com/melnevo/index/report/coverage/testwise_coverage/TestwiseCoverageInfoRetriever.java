package com.melnevo.index.report.coverage.testwise_coverage;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoExecutionUnit;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoTestExecution;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;

import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.lib.commons.collections.CompactLines;

/**
 * Collects what a testwise coverage report holds: the coverage of each coverage unit (test execution or execution
 * unit, by its uniform path), the test executions and the execution units. The file paths in the coverage are
 * already resolved to uniform paths of the project.
 */
public class TestwiseCoverageInfoRetriever extends CoverageInfoRetriever {

	/** The coverage by uniform path of the coverage unit. */
	private final Map<String, MultiFileRangeCoverageInfo> coverageByUnitPath = new LinkedHashMap<>();

	/** The test executions by uniform path of the test. */
	private final Map<String, TestExecution> testExecutions = new LinkedHashMap<>();

	/** The execution units by uniform path of the execution unit. */
	private final Map<String, ExecutionUnit> executionUnits = new LinkedHashMap<>();

	/** Whether the report is partial. */
	private boolean partial;

	/** Whether the coverage of the report is method accurate. */
	private boolean methodAccurate;

	/** Constructor. */
	public TestwiseCoverageInfoRetriever() {
		super(true);
	}

	/** Sets the flags of the report that the coverage comes from. */
	public void setReportFlags(boolean partial, boolean methodAccurate) {
		this.partial = partial;
		this.methodAccurate = methodAccurate;
	}

	/** Adds covered lines of a file (uniform path) to the coverage of the coverage unit. */
	public void addCoveredLines(String unitPath, String uniformPath, CompactLines lines, long timestamp) {
		getOrCreateCoverage(unitPath, timestamp).addLineCoverage(uniformPath, lines);
	}

	/** Adds coverable lines of a file (uniform path) to the coverage of the coverage unit. */
	public void addCoverableLines(String unitPath, String uniformPath, CompactLines lines, long timestamp) {
		getOrCreateCoverage(unitPath, timestamp).addCoverableLines(uniformPath, lines);
	}

	private MultiFileRangeCoverageInfo getOrCreateCoverage(String unitPath, long timestamp) {
		return coverageByUnitPath.computeIfAbsent(unitPath, path -> new MultiFileRangeCoverageInfo(timestamp));
	}

	/** Adds a test execution; a later execution of the same test replaces an earlier one. */
	public void addTestExecution(TestExecution testExecution) {
		testExecutions.put(testExecution.getUniformPath(), testExecution);
	}

	/** Adds an execution unit; a later one with the same path replaces an earlier one. */
	public void addExecutionUnit(ExecutionUnit executionUnit) {
		executionUnits.put(executionUnit.getUniformPath(), executionUnit);
	}

	/** Returns the coverage by uniform path of the coverage unit. */
	public Map<String, MultiFileRangeCoverageInfo> getCoverageByUnitPath() {
		return coverageByUnitPath;
	}

	/** Returns the test executions by uniform path. */
	public Map<String, TestExecution> getTestExecutions() {
		return testExecutions;
	}

	/** Returns the execution units by uniform path. */
	public Map<String, ExecutionUnit> getExecutionUnits() {
		return executionUnits;
	}

	/** Creates the import infos of the collected coverage, test executions and execution units. */
	public ExternalAnalysisImportInfos createImportInfos() {
		ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos();
		coverageByUnitPath.forEach((unitPath, coverage) -> infos
				.addInfo(new ExternalAnalysisImportInfoMultiFileRangeCoverage(unitPath, coverage, partial,
						methodAccurate)));
		testExecutions.forEach((path, testExecution) -> infos
				.addInfo(new ExternalAnalysisImportInfoTestExecution(path, testExecution, partial)));
		executionUnits.forEach(
				(path, executionUnit) -> infos.addInfo(new ExternalAnalysisImportInfoExecutionUnit(path, executionUnit)));
		return infos;
	}
}
