package com.melnevo.index.report.testexecution;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoTestExecution;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.report.parser.ReportParserBase;

import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.tests.TestExecution;

/**
 * Base class of parsers of test result reports. Subclasses report each test execution found; a test reported twice
 * keeps its last execution.
 */
public abstract class TestReportParserBase extends ReportParserBase {

	/** The test executions by uniform path of the test. */
	private final Map<String, TestExecution> testExecutions = new LinkedHashMap<>();

	@Override
	protected void resetState() {
		super.resetState();
		testExecutions.clear();
	}

	/** Records the execution of a test. */
	protected void reportTestExecution(TestExecution.Builder builder) {
		TestExecution execution = builder.build();
		testExecutions.put(execution.getUniformPath(), execution);
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos();
		testExecutions.forEach((path, execution) -> infos
				.addInfo(new ExternalAnalysisImportInfoTestExecution(path, execution, false)));
		return infos;
	}
}
