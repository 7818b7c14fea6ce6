package com.melnevo.core.analysis.configuration.index.model;

import java.io.Serial;
import java.io.Serializable;
import java.util.EnumSet;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A threshold of a metric: the yellow and red limits (each may be unset), the direction in which they are violated and
 * the path and metric schema it applies to.
 */
public abstract class MetricThresholdBase implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The name of the metric. */
	@JsonProperty("name")
	private final String metricName;

	/** The name shown instead of the metric name, or null. */
	@JsonProperty("customName")
	private @Nullable String customName;

	/** The path the threshold applies to (null for the root). */
	@JsonProperty("subPath")
	private @Nullable String subPath;

	/** The metric schema of the metric. */
	@JsonProperty("metricSchemaSource")
	private EMetricSchemaSource metricSchemaSource = EMetricSchemaSource.CODE_METRICS;

	/** In which direction the thresholds are violated. */
	@JsonProperty("assessmentSpecification")
	private EAssessmentSpecification assessmentSpecification = EAssessmentSpecification.HIGHER_IS_WORSE;

	/** How the threshold is evaluated. */
	@JsonProperty("evaluationOptions")
	private EnumSet<EThresholdEvaluationOption> evaluationOptions = EnumSet.noneOf(EThresholdEvaluationOption.class);

	/** The yellow limit, or null. */
	@JsonProperty("thresholdYellow")
	private @Nullable Double thresholdYellow;

	/** The red limit, or null. */
	@JsonProperty("thresholdRed")
	private @Nullable Double thresholdRed;

	/** The display name of the threshold this one is ordered after, or null. */
	@JsonProperty("precedingThresholdDisplayName")
	private @Nullable String precedingThresholdDisplayName;

	/** The name of the configuration this threshold is inherited from, or null. */
	@JsonProperty("inheritedFrom")
	private @Nullable String inheritedFrom;

	/** Constructor. */
	protected MetricThresholdBase(String metricName) {
		this.metricName = metricName;
	}

	/** Constructor. */
	protected MetricThresholdBase(String metricName, @Nullable String customName, @Nullable String subPath,
			EMetricSchemaSource metricSchemaSource, EAssessmentSpecification assessmentSpecification,
			EnumSet<EThresholdEvaluationOption> evaluationOptions, @Nullable Double thresholdYellow,
			@Nullable Double thresholdRed) {
		this.metricName = metricName;
		this.customName = customName;
		this.subPath = subPath;
		this.metricSchemaSource = metricSchemaSource;
		this.assessmentSpecification = assessmentSpecification;
		this.evaluationOptions = EnumSet.copyOf(evaluationOptions);
		this.thresholdYellow = thresholdYellow;
		this.thresholdRed = thresholdRed;
	}

	/** Returns the name of the metric. */
	public String getMetricName() {
		return metricName;
	}

	/** Returns the name shown for the threshold: the custom name if set, else the metric name. */
	public String getDisplayName() {
		if (customName == null || customName.isEmpty()) {
			return metricName;
		}
		return customName;
	}

	/** Returns the path the threshold applies to, or null for the root. */
	public @Nullable String getSubPath() {
		return subPath;
	}

	/** Returns the metric schema of the metric. */
	public EMetricSchemaSource getMetricSchemaSource() {
		return metricSchemaSource;
	}

	/** Returns in which direction the thresholds are violated. */
	public EAssessmentSpecification getAssessmentSpecification() {
		return assessmentSpecification;
	}

	/** Sets in which direction the thresholds are violated. */
	public void setAssessmentSpecification(EAssessmentSpecification assessmentSpecification) {
		this.assessmentSpecification = assessmentSpecification;
	}

	/** Returns how the threshold is evaluated. */
	public EnumSet<EThresholdEvaluationOption> getEvaluationOptions() {
		return EnumSet.copyOf(evaluationOptions);
	}

	/** Returns the yellow limit, or null. */
	public @Nullable Double getThresholdYellow() {
		return thresholdYellow;
	}

	/** Returns the red limit, or null. */
	public @Nullable Double getThresholdRed() {
		return thresholdRed;
	}

	/** Returns the display name of the threshold this one is ordered after, or null. */
	public @Nullable String getPrecedingThresholdDisplayName() {
		return precedingThresholdDisplayName;
	}

	/** Returns the name of the configuration this threshold is inherited from, or null. */
	public @Nullable String getInheritedFrom() {
		return inheritedFrom;
	}

	/** Sets the name of the configuration this threshold is inherited from. */
	public void setInheritedFrom(@Nullable String inheritedFrom) {
		this.inheritedFrom = inheritedFrom;
	}

	/** Returns whether a yellow or red limit is set. */
	public boolean isAnyThresholdSet() {
		return thresholdYellow != null || thresholdRed != null;
	}

	/**
	 * Makes the limits consistent: the red limit must not be milder than the yellow one (for the assessment
	 * direction), else the yellow limit is dropped.
	 */
	public void adjustValues() {
		if (thresholdYellow == null || thresholdRed == null) {
			return;
		}
		if (isRedMilderThanYellow()) {
			thresholdYellow = null;
		}
	}

	/**
	 * Checks that the threshold names a metric and that its red limit is not milder than its yellow limit (for the
	 * assessment direction).
	 *
	 * @throws MetricThresholdConfigurationException if the threshold is inconsistent
	 */
	public void validate() throws MetricThresholdConfigurationException {
		if (metricName == null || metricName.isEmpty()) {
			throw new MetricThresholdConfigurationException("A metric threshold has no metric name.");
		}
		if (thresholdYellow != null && thresholdRed != null && isRedMilderThanYellow()) {
			throw new MetricThresholdConfigurationException("The red threshold " + thresholdRed
					+ " of metric threshold '" + getDisplayName() + "' is milder than its yellow threshold "
					+ thresholdYellow + ".");
		}
	}

	/** Returns whether the (set) red limit is milder than the (set) yellow limit for the assessment direction. */
	private boolean isRedMilderThanYellow() {
		return assessmentSpecification == EAssessmentSpecification.HIGHER_IS_WORSE
				? thresholdRed < thresholdYellow : thresholdRed > thresholdYellow;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof MetricThresholdBase that && getClass() == that.getClass()
				&& metricName.equals(that.metricName) && Objects.equals(customName, that.customName)
				&& Objects.equals(subPath, that.subPath) && metricSchemaSource == that.metricSchemaSource
				&& assessmentSpecification == that.assessmentSpecification
				&& evaluationOptions.equals(that.evaluationOptions)
				&& Objects.equals(thresholdYellow, that.thresholdYellow)
				&& Objects.equals(thresholdRed, that.thresholdRed);
	}

	@Override
	public int hashCode() {
		return Objects.hash(metricName, customName, subPath, metricSchemaSource, assessmentSpecification,
				thresholdYellow, thresholdRed);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getDisplayName() + ": yellow=" + thresholdYellow + ", red="
				+ thresholdRed + "]";
	}
}
