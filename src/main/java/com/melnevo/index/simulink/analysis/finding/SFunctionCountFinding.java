/*
 * Feeds S-function counts from SFunctionCountMetric into the threshold base class by returning a
 * label and a metric instance; the annotation switches enablement from its default YELLOW to AUTO
 * and groups findings under S_FUNCTIONS.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;
import com.melnevo.index.simulink.analysis.metric.SFunctionCountMetric;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.QualityModel;

/**
 * {@link SFunctionCountMetric}-based findings
 */
@SimulinkFindingAnalysis(name = "Too many S-Functions", description = "Marks models with many S-functions.", group = QualityModel.EGroup.S_FUNCTIONS, enablement = EFindingEnablement.AUTO)
public class SFunctionCountFinding extends MetricThresholdFindingAnalysisBase {

	@Override
	protected String getMetricIdentifier() {
		return "S-function count";
	}

	@Override
	protected SimulinkMetricAnalysisBase getMetric() {
		// Built afresh on each call rather than cached.
		return new SFunctionCountMetric();
	}
}
