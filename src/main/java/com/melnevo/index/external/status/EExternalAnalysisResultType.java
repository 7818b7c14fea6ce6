package com.melnevo.index.external.status;

import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResultCompileCommand;
import com.melnevo.index.external.result.ExternalAnalysisResultDependencyInfo;
import com.melnevo.index.external.result.ExternalAnalysisResultExecutionUnit;
import com.melnevo.index.external.result.ExternalAnalysisResultFindings;
import com.melnevo.index.external.result.ExternalAnalysisResultIssues;
import com.melnevo.index.external.result.ExternalAnalysisResultLineCoverage;
import com.melnevo.index.external.result.ExternalAnalysisResultMetricSchemaChange;
import com.melnevo.index.external.result.ExternalAnalysisResultMetrics;
import com.melnevo.index.external.result.ExternalAnalysisResultMultiFileRangeCoverage;
import com.melnevo.index.external.result.ExternalAnalysisResultProbeCoverage;
import com.melnevo.index.external.result.ExternalAnalysisResultProcessStepInfo;
import com.melnevo.index.external.result.ExternalAnalysisResultSimulinkCodeGeneration;
import com.melnevo.index.external.result.ExternalAnalysisResultSpecItems;
import com.melnevo.index.external.result.ExternalAnalysisResultTestExecution;

import java.util.List;
import java.util.Locale;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The types of stored external analysis results, each for one or more {@link ExternalAnalysisResult} classes. The
 * ordinals are stored, so new constants must be appended.
 */
@ExportToTypeScript
public enum EExternalAnalysisResultType {

	/** Findings. */
	FINDINGS(ExternalAnalysisResultFindings.class),

	/** Metric values. */
	METRICS(ExternalAnalysisResultMetrics.class),

	/** Changes of the metric schema. */
	METRIC_SCHEMA_CHANGE(ExternalAnalysisResultMetricSchemaChange.class),

	/** Line coverage, also from range coverage of several files. */
	TEST_COVERAGE(ExternalAnalysisResultLineCoverage.class, ExternalAnalysisResultMultiFileRangeCoverage.class),

	/** Coverage of probes. */
	PROBE_COVERAGE(ExternalAnalysisResultProbeCoverage.class),

	/** Test executions. */
	TEST_EXECUTION(ExternalAnalysisResultTestExecution.class),

	/** Execution units. */
	EXECUTION_UNIT(ExternalAnalysisResultExecutionUnit.class),

	/** Issues. */
	ISSUES(ExternalAnalysisResultIssues.class),

	/** Specification items. */
	SPEC_ITEMS(ExternalAnalysisResultSpecItems.class),

	/** Compilation commands. */
	COMPILE_COMMAND(ExternalAnalysisResultCompileCommand.class),

	/** Dependency information. */
	DEPENDENCY_INFO(ExternalAnalysisResultDependencyInfo.class),

	/** Information about external process steps. */
	PROCESS_STEP_INFO(ExternalAnalysisResultProcessStepInfo.class),

	/** Simulink code generation traces. */
	SIMULINK_CODE_GENERATION(ExternalAnalysisResultSimulinkCodeGeneration.class);

	/** The result classes of this type. */
	private final List<Class<?>> resultClasses;

	EExternalAnalysisResultType(Class<?>... resultClasses) {
		this.resultClasses = List.of(resultClasses);
	}

	/** Returns the name of the type for messages, e.g. "test coverage" for {@link #TEST_COVERAGE}. */
	public String getReadableName() {
		return name().toLowerCase(Locale.ROOT).replace('_', ' ');
	}

	/** Returns the type of the given {@link ExternalAnalysisResult} class. */
	public static EExternalAnalysisResultType forResultClass(Class<?> resultClass) {
		for (EExternalAnalysisResultType type : values()) {
			if (type.resultClasses.contains(resultClass)) {
				return type;
			}
		}
		throw new IllegalArgumentException("No result type for " + resultClass.getName());
	}
}
