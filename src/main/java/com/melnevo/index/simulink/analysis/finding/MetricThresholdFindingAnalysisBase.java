package com.melnevo.index.simulink.analysis.finding;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.simulink.model.SimulinkModel;

import com.melnevo.core.analysis.configuration.model.option.NumericThresholds;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

/**
 * Base class of finding analyses that report a model whose value of a metric exceeds the yellow or red threshold.
 */
public abstract class MetricThresholdFindingAnalysisBase extends ThresholdFindingAnalysisBase {

	/** Returns the name of the metric used in finding messages. */
	protected abstract String getMetricIdentifier();

	/** Returns the metric whose value is compared with the thresholds. */
	protected abstract SimulinkMetricAnalysisBase getMetric();

	/** A model whose value is above the red (or else the yellow) threshold gets one finding. */
	@Override
	protected void analyzeModel(SimulinkModel model) {
		double value = getMetric().calculateMetricValue(model);
		NumericThresholds thresholds = getThresholds();
		ETrafficLightColor assessment;
		if (value > thresholds.getRedThreshold()) {
			assessment = ETrafficLightColor.RED;
		} else if (value > thresholds.getYellowThreshold()) {
			assessment = ETrafficLightColor.YELLOW;
		} else {
			return;
		}
		createAndReportFindingForBlock(model,
				"Violation of " + getMetricIdentifier() + " threshold: " + Math.round(value), assessment, value);
	}
}
