/*
 * Plugs LoopCountMetric into the threshold base class by returning a loop-count label and a metric
 * instance; AUTO enablement overrides the annotation's default of YELLOW.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;
import com.melnevo.index.simulink.analysis.metric.LoopCountMetric;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.QualityModel;

/**
 * {@link LoopCountMetric}-based findings
 */
@SimulinkFindingAnalysis(name = "Too many loops", description = "Marks models with many loops.", group = QualityModel.EGroup.LOOPS, enablement = EFindingEnablement.AUTO)
public class LoopCountFinding extends MetricThresholdFindingAnalysisBase {

	@Override
	protected String getMetricIdentifier() {
		// Fixed label returned to the base class, independent of the metric object below.
		return "loop count";
	}

	@Override
	protected SimulinkMetricAnalysisBase getMetric() {
		return new LoopCountMetric();
	}
}
