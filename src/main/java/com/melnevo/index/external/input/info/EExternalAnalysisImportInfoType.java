package com.melnevo.index.external.input.info;

/** The kinds of data that an external analysis upload contains, one for each {@link ExternalAnalysisImportInfo}. */
public enum EExternalAnalysisImportInfoType {

	/** An uploaded report that still has to be parsed. */
	REPORT,

	/** Findings. */
	FINDINGS,

	/** Metric values. */
	METRICS,

	/** Changes of the metric schema. */
	METRIC_SCHEMA_CHANGE,

	/** Line coverage. */
	LINE_COVERAGE,

	/** Coverage of ranges in several files. */
	MULTI_FILE_RANGE_COVERAGE,

	/** Coverage of probes. */
	PROBE_COVERAGE,

	/** Test executions. */
	TEST_EXECUTION,

	/** Execution units. */
	EXECUTION_UNIT,

	/** Issues. */
	ISSUES,

	/** Specification items. */
	SPEC_ITEMS,

	/** Compilation commands. */
	COMPILATION_COMMAND,

	/** Dependency information. */
	DEPENDENCY_INFO,

	/** Information about an external process step. */
	PROCESS_STEP_INFO,

	/** Trace links from Simulink models to the generated code. */
	SIMULINK_CODE_GENERATION_TRACE_INFO
}
