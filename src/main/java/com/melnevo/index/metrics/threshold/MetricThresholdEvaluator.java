package com.melnevo.index.metrics.threshold;

import java.util.Date;
import java.util.Optional;

import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;

/** Evaluates the thresholds of a threshold configuration as they hold now. */
public class MetricThresholdEvaluator {

	/** The threshold configuration. */
	private final MetricThresholdConfiguration thresholdConfiguration;

	/** Constructor. */
	public MetricThresholdEvaluator(MetricThresholdConfiguration thresholdConfiguration) {
		this.thresholdConfiguration = thresholdConfiguration;
	}

	/** Returns the threshold configuration. */
	public MetricThresholdConfiguration getThresholdConfiguration() {
		return thresholdConfiguration;
	}

	/** Returns the threshold of the group with the display name with its limits, if the configuration has it. */
	public Optional<EvaluatedMetricThreshold> evaluateThreshold(String thresholdDisplayName, String groupName) {
		return thresholdConfiguration.findThreshold(groupName, thresholdDisplayName)
				.map(threshold -> new EvaluatedMetricThreshold(threshold, new Date(), threshold.getThresholdYellow(),
						threshold.getThresholdRed()));
	}
}
