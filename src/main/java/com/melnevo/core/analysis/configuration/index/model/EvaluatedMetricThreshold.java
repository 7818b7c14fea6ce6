package com.melnevo.core.analysis.configuration.index.model;

import java.io.Serial;
import java.io.Serializable;
import java.util.Date;
import java.util.EnumSet;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * The limits of a metric threshold at a certain date (thresholds may change linearly between configurations). An
 * unrated threshold has no limits.
 */
public final class EvaluatedMetricThreshold implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The name of the metric. */
	private final String metricName;

	/** The display name of the threshold. */
	private final String displayName;

	/** The sub path (e.g. the uniform path prefix of a non-code metric) the threshold applies to, or null. */
	private final @Nullable String subPath;

	/** The schema the metric of the threshold belongs to. */
	private final EMetricSchemaSource metricSchemaSource;

	/** The direction in which the limits are violated. */
	private EAssessmentSpecification assessmentSpecification;

	/** How the threshold is evaluated. */
	private final EnumSet<EThresholdEvaluationOption> evaluationOptions;

	/** The date the limits hold at, or null for an unrated threshold. */
	private final @Nullable Date evaluationDate;

	/** The yellow limit, or null. */
	private final @Nullable Double thresholdYellow;

	/** The red limit, or null. */
	private final @Nullable Double thresholdRed;

	/** Constructor for the limits of the given threshold at the given date. */
	public EvaluatedMetricThreshold(MetricThresholdBase threshold, Date evaluationDate,
			@Nullable Double thresholdYellow, @Nullable Double thresholdRed) {
		this(threshold.getMetricName(), threshold.getDisplayName(), threshold.getSubPath(),
				threshold.getMetricSchemaSource(), threshold.getAssessmentSpecification(),
				threshold.getEvaluationOptions(), evaluationDate, thresholdYellow, thresholdRed);
	}

	private EvaluatedMetricThreshold(String metricName, String displayName, @Nullable String subPath,
			EMetricSchemaSource metricSchemaSource, EAssessmentSpecification assessmentSpecification, EnumSet<EThresholdEvaluationOption> evaluationOptions,
			@Nullable Date evaluationDate, @Nullable Double thresholdYellow, @Nullable Double thresholdRed) {
		this.metricName = metricName;
		this.displayName = displayName;
		this.subPath = subPath;
		this.metricSchemaSource = metricSchemaSource;
		this.assessmentSpecification = assessmentSpecification;
		this.evaluationOptions = evaluationOptions;
		this.evaluationDate = evaluationDate;
		this.thresholdYellow = thresholdYellow;
		this.thresholdRed = thresholdRed;
	}

	/** Returns the threshold of the given metric without limits. */
	public static EvaluatedMetricThreshold unrated(String metricName) {
		return new EvaluatedMetricThreshold(metricName, metricName, null, EMetricSchemaSource.CODE_METRICS,
				EAssessmentSpecification.HIGHER_IS_WORSE,
				EnumSet.noneOf(EThresholdEvaluationOption.class), null, null, null);
	}

	/** Returns the name of the metric. */
	public String getMetricName() {
		return metricName;
	}

	/** Returns the display name of the threshold. */
	public String getDisplayName() {
		return displayName;
	}

	/** Returns the direction in which the limits are violated. */
	public EAssessmentSpecification getAssessmentSpecification() {
		return assessmentSpecification;
	}

	/** Sets whether higher or lower values are worse (e.g. for unrated thresholds of metrics with a direction). */
	public void setAssessmentSpecification(EAssessmentSpecification assessmentSpecification) {
		this.assessmentSpecification = Objects.requireNonNull(assessmentSpecification);
	}

	/** Returns the sub path the threshold applies to, or null. */
	public @Nullable String getSubPath() {
		return subPath;
	}

	/** Returns the schema the metric of the threshold belongs to. */
	public EMetricSchemaSource getMetricSchemaSource() {
		return metricSchemaSource;
	}

	/** Returns how the threshold is evaluated. */
	public EnumSet<EThresholdEvaluationOption> getEvaluationOptions() {
		return EnumSet.copyOf(evaluationOptions);
	}

	/** Returns the date the limits hold at, or null for an unrated threshold. */
	public @Nullable Date getEvaluationDate() {
		return evaluationDate;
	}

	/** Returns the yellow limit, or null. */
	public @Nullable Double getThresholdYellow() {
		return thresholdYellow;
	}

	/** Returns the red limit, or null. */
	public @Nullable Double getThresholdRed() {
		return thresholdRed;
	}

	/** Returns whether the threshold has no limits. */
	public boolean isUnrated() {
		return thresholdYellow == null && thresholdRed == null;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof EvaluatedMetricThreshold that && metricName.equals(that.metricName)
				&& displayName.equals(that.displayName) && Objects.equals(subPath, that.subPath)
				&& metricSchemaSource == that.metricSchemaSource && assessmentSpecification == that.assessmentSpecification
				&& evaluationOptions.equals(that.evaluationOptions) && Objects.equals(thresholdYellow, that.thresholdYellow)
				&& Objects.equals(thresholdRed, that.thresholdRed);
	}

	@Override
	public int hashCode() {
		return Objects.hash(metricName, displayName, assessmentSpecification, thresholdYellow, thresholdRed);
	}

	@Override
	public String toString() {
		return "EvaluatedMetricThreshold[" + displayName + ": yellow=" + thresholdYellow + ", red=" + thresholdRed
				+ "]";
	}
}
