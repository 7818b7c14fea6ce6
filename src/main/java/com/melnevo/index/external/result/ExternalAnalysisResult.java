package com.melnevo.index.external.result;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Holds the analysis results used by the external analysis service.
 */
@IndexValueClass(containedInBackup = true)
public abstract sealed class ExternalAnalysisResult<RESULT_TYPE> implements Serializable permits
	ExternalAnalysisResultCompileCommand,
	ExternalAnalysisResultDependencyInfo,
	ExternalAnalysisResultExecutionUnit,
	ExternalAnalysisResultFindings,
	ExternalAnalysisResultIssueLikeBase,
	ExternalAnalysisResultLineCoverage,
	ExternalAnalysisResultMetricSchemaChange,
	ExternalAnalysisResultMetrics,
	ExternalAnalysisResultMultiFileRangeCoverage,
	ExternalAnalysisResultProbeCoverage,
	ExternalAnalysisResultProcessStepInfo,
	ExternalAnalysisResultSimulinkCodeGeneration,
	ExternalAnalysisResultTestExecution {
	/**
	 * Shared by all permitted subclasses stored in backups; changing it breaks reading existing
	 * data.
	 */
	private static final long serialVersionUID = 1L;

	/** Returns the {@code RESULT_TYPE} data for this {@link ExternalAnalysisResult}.*/
	public abstract RESULT_TYPE getData();
}
