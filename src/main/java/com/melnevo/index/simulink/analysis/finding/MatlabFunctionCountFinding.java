/*
 * Connects MatlabFunctionCountMetric to the threshold base class by returning a label and a new
 * metric instance, while the annotation sets name, description, group and AUTO enablement in place
 * of the default YELLOW.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;
import com.melnevo.index.simulink.analysis.metric.MatlabFunctionCountMetric;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.QualityModel;

/**
 * {@link MatlabFunctionCountMetric}-based findings
 */
@SimulinkFindingAnalysis(name = "Too many MATLAB functions", description = "Marks models with many MATLAB functions.", group = QualityModel.EGroup.MATLAB_FUNCTIONS, enablement = EFindingEnablement.AUTO)
public class MatlabFunctionCountFinding extends MetricThresholdFindingAnalysisBase {

	@Override
	protected String getMetricIdentifier() {
		return "MATLAB function count";
	}

	@Override
	protected SimulinkMetricAnalysisBase getMetric() {
		// A new instance is made on each call, and nothing is cached.
		return new MatlabFunctionCountMetric();
	}
}
