package com.melnevo.core.analysis.trigger;

/**
 * Marker interface for {@link PostRevisionAnalysisStep}s and {@link PostRevisionAnalysisTriggerBase}s.
 */
public sealed interface IPostRevisionAnalysisTrigger extends IAnalysisStep
		permits PostRevisionAnalysisStep, PostRevisionAnalysisTriggerBase {
}
