/*
 * Reports subsystem counts from SubsystemCountMetric as threshold findings by giving the base
 * class a label and a metric instance, with AUTO enablement instead of the default YELLOW.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;
import com.melnevo.index.simulink.analysis.metric.SubsystemCountMetric;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.QualityModel;

/**
 * {@link SubsystemCountMetric}-based findings
 */
@SimulinkFindingAnalysis(description = "Creates a finding if the total number of subsystems across all levels of the"
		+ " model exceeds the defined threshold.", name = "Too many subsystems", group = QualityModel.EGroup.SUBSYSTEMS, enablement = EFindingEnablement.AUTO)
public class SubsystemCountFinding extends MetricThresholdFindingAnalysisBase {

	@Override
	protected String getMetricIdentifier() {
		// Fixed label, not read from the metric.
		return "subsystem count";
	}

	@Override
	protected SimulinkMetricAnalysisBase getMetric() {
		// Each call creates a new metric instance, and nothing is kept between calls.
		return new SubsystemCountMetric();
	}
}
