/*
 * Registers a short type id for each import info subclass so Jackson can write and read them
 * polymorphically. The abstract class has no members. Its annotations act only once they are
 * applied as a mix-in for ExternalAnalysisImportInfo, as PreparsedReportCodec does when it builds
 * its mapper.
 */
package com.melnevo.index.external.input.preparsed;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoCompilationCommand;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoDependencyInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoExecutionUnit;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoIssues;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoLineCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMetricSchemaChange;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMetrics;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoProbeCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoProcessStepInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoSpecItems;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoTestExecution;
import com.melnevo.index.external.input.info.ExternalAnalysisSimulinkCodeGenerationTraceInfo;

/**
 * Jackson stores the id in a property named type and picks the subclass from it when reading.
 * Reports whose type holds a Java class name can be read only after the migrations replace that
 * name with one of these ids.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
		// Stored reports contain these names, and the migration table maps legacy class names to
		// the same strings, so an id changed here no longer matches reports already stored. Ids
		// must be unique, because reading chooses the subclass by the id alone.
		@JsonSubTypes.Type(value = ExternalAnalysisImportInfoCompilationCommand.class, name = "COMPILATION_COMMAND"),
		@JsonSubTypes.Type(value = ExternalAnalysisImportInfoDependencyInfo.class, name = "DEPENDENCY_INFO"),
		@JsonSubTypes.Type(value = ExternalAnalysisImportInfoExecutionUnit.class, name = "EXECUTION_UNIT"),
		@JsonSubTypes.Type(value = ExternalAnalysisImportInfoFindings.class, name = "FINDINGS"),
		@JsonSubTypes.Type(value = ExternalAnalysisImportInfoIssues.class, name = "ISSUES"),
		@JsonSubTypes.Type(value = ExternalAnalysisImportInfoSpecItems.class, name = "SPEC_ITEMS"),
		@JsonSubTypes.Type(value = ExternalAnalysisImportInfoLineCoverage.class, name = "LINE_COVERAGE"),
		@JsonSubTypes.Type(value = ExternalAnalysisImportInfoProbeCoverage.class, name = "PROBE_COVERAGE"),
		@JsonSubTypes.Type(value = ExternalAnalysisImportInfoMultiFileRangeCoverage.class, name = "MULTI_FILE_RANGE_COVERAGE"),
		@JsonSubTypes.Type(value = ExternalAnalysisImportInfoTestExecution.class, name = "TEST_EXECUTION"),
		@JsonSubTypes.Type(value = ExternalAnalysisImportInfoMetrics.class, name = "METRICS"),
		@JsonSubTypes.Type(value = ExternalAnalysisImportInfoMetricSchemaChange.class, name = "METRIC_SCHEMA_CHANGE"),
		@JsonSubTypes.Type(value = ExternalAnalysisImportInfoProcessStepInfo.class, name = "PROCESS_STEP_INFO"),
		@JsonSubTypes.Type(value = ExternalAnalysisSimulinkCodeGenerationTraceInfo.class, name = "SIMULINK_CODE_GENERATION_TRACE_INFO"),
})
abstract class ExternalAnalysisImportInfoTypeIds {
}
