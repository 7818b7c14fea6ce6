/*
 * Holds a single metric threshold as a value in the threshold index, and leaves all fields and
 * behaviour to MetricThresholdBase.
 */
package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Pojo that describes a single metric threshold, see
 * {@link MetricThresholdBase}.
 */
@IndexValueClass(containedInBackup = true)
public class MetricThreshold extends MetricThresholdBase {

	private static final long serialVersionUID = 1L;

	/**
	 * JSON creation passes only the "name" property, as the metric name, to the base constructor.
	 */
	@JsonCreator
	public MetricThreshold(
			@JsonProperty("name")
			String metricName) {
		super(metricName);
	}

	/**
	 * Passes every argument unchanged to the base; custom name, sub-path and both threshold values
	 * may be null.
	 */
	public MetricThreshold(String metricName, @Nullable String customName, @Nullable String subPath,
			EMetricSchemaSource metricSchemaSource, EAssessmentSpecification assessmentSpecification,
			EnumSet<EThresholdEvaluationOption> evaluationOptions, @Nullable Double thresholdYellow,
			@Nullable Double thresholdRed) {
		super(metricName, customName, subPath, metricSchemaSource, assessmentSpecification, evaluationOptions,
				thresholdYellow, thresholdRed);
	}
}
