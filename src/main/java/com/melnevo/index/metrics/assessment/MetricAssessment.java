package com.melnevo.index.metrics.assessment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import com.melnevo.core.metrics.directory.MetricValueDeserializer;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.resource.metrics.values.IMetricValue;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import com.melnevo.index.CounterSetMetricValueUtils;
import com.melnevo.index.metrics.assessment.computation.NumericMetricComputation;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.text.ParseException;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

import tools.jackson.databind.annotation.JsonDeserialize;

/** Assessment for a metric on a node. */
@IndexValueClass(containedInBackup = true)
public class MetricAssessment implements Serializable {

	/**
	 * Fixed version id; the class is marked as contained in backups, so changing it breaks reading
	 * stored instances.
	 */
	private static final long serialVersionUID = 1L;

	/** Java bean variant for {@link #baselineRating}. */
	private static final String BASELINE_RATING_PROPERTY = "baseRating";

	/**
	 * Shared by the field and the creator parameter so that both serialize under the same JSON
	 * key.
	 */
	private static final String METRIC_THRESHOLDS_PROPERTY = "metricThresholds";

	/**
	 * The metric schema entry, providing metadata like unit, realization, or a set of properties which describe a
	 * metric's behavior.
	 */
	@JsonProperty
	private final MetricDirectorySchemaEntry schemaEntry;

	/**
	 * The display name of this metric. It will be equal to the "name" of the metric schema entry unless there is a
	 * metric threshold providing a display name for this specific metric.
	 */
	@JsonProperty
	private final String displayName;

	/**
	 * The evaluated (quality assessed) {@link com.melnevo.core.metrics.values.IMetricValue} value. A
	 * {@link CounterSet} is stored in its UI representation.
	 */
	@JsonProperty
	@Schema(implementation = MetricDirectoryEntry.MetricValue.class)
	@JsonDeserialize(using = MetricValueDeserializer.class)
	private final @Nullable Object value;

	/** The subpath of the {@link #metricThresholds metric threshold}. May be {@code null}. */
	@JsonProperty
	private final @Nullable String subPath;

	/** Assessed rating of this metric (its {@link #value}). May be {@code null}. */
	@JsonProperty
	private final @Nullable ETrafficLightColor rating;

	/** Assessed rating of the baseline value for this metric. May be {@code null}. */
	@JsonProperty(BASELINE_RATING_PROPERTY)
	private final @Nullable ETrafficLightColor baselineRating;

	/** The assessed metric's trend value. */
	@JsonProperty
	private final @Nullable ETrend trend;

	/** The assessed metric's trend delta value. */
	@JsonProperty
	private final @Nullable TrendDelta trendDelta;

	/** Whether the metric value is available for the project and commit. */
	@JsonProperty
	private final boolean availableInProject;

	/** The metric threshold behavior of the metric. Non-{@code null}. */
	@JsonProperty(METRIC_THRESHOLDS_PROPERTY)
	private final EvaluatedMetricThreshold metricThresholds;

	/**
	 * Constructor for a metric value that is available in the project, using the value's schema entry.
	 */
	public MetricAssessment(IMetricValue<?> value, ETrafficLightColor rating, ETrafficLightColor baselineRating,
			ETrend trend, TrendDelta trendDelta, EvaluatedMetricThreshold metricThreshold) {
		// Always marks the value as available in the project; the argument order differs from this
		// constructor's, with trend moved before rating.
		this(value.getSchemaEntry(), value.getOrNull(), trend, rating, baselineRating, trendDelta, true, metricThreshold);
	}

	public MetricAssessment(MetricDirectorySchemaEntry schemaEntry, IMetricValue<?> value, ETrafficLightColor rating,
			ETrafficLightColor baselineRating, ETrend trend, TrendDelta trendDelta,
			EvaluatedMetricThreshold metricThreshold, boolean availableInProject) {
		// The schema entry is passed explicitly instead of taken from the value.
		this(schemaEntry, value.getOrNull(), trend, rating, baselineRating, trendDelta, availableInProject, metricThreshold);
	}

	/** Constructor. */
	@JsonCreator
	public MetricAssessment(@JsonProperty MetricDirectorySchemaEntry schemaEntry,
							@JsonProperty @Nullable Object value,
							@JsonProperty @Nullable ETrend trend,
							@JsonProperty @Nullable ETrafficLightColor rating,
							@JsonProperty(BASELINE_RATING_PROPERTY) @Nullable ETrafficLightColor baselineRating,
							@JsonProperty @Nullable TrendDelta trendDelta,
							@JsonProperty boolean availableInProject,
							@JsonProperty(METRIC_THRESHOLDS_PROPERTY) EvaluatedMetricThreshold metricThreshold) {
		// The threshold is dereferenced below, so the null fallback in getMetricDisplayName never
		// applies here; a null threshold fails with an exception.
		this.displayName = getMetricDisplayName(schemaEntry.getName(), metricThreshold);
		this.schemaEntry = schemaEntry;
		// Counter sets are converted to their UI form on construction, so equals and hashCode
		// compare the converted value, not the original.
		if (value instanceof CounterSet<?>) {
			this.value = CounterSetMetricValueUtils.toUiCounterSet((CounterSet<?>) value);
		} else {
			this.value = value;
		}
		this.trend = trend;
		this.rating = rating;
		this.baselineRating = baselineRating;
		this.trendDelta = trendDelta;
		this.availableInProject = availableInProject;
		this.metricThresholds = metricThreshold;
		// Copied from the threshold so that the sub path is serialized as its own property.
		this.subPath = metricThreshold.getSubPath();
	}

	/**
	 * Returns the display name of the given metric threshold, falling back to the metric's name if no threshold is
	 * available.
	 */
	private static String getMetricDisplayName(String metricName, @Nullable EvaluatedMetricThreshold metricThreshold) {
		if (metricThreshold == null) {
			return metricName;
		}
		return metricThreshold.getDisplayName();
	}

	/** The assessed metric's schema entry. */
	public MetricDirectorySchemaEntry getSchemaEntry() {
		return schemaEntry;
	}

	/** Returns the assessed rating of this metric ({@link #value}). May be {@code null}. */
	public @Nullable ETrafficLightColor getRating() {
		return rating;
	}

	/** Returns the assessed rating of the baseline value for this metric. May be {@code null}. */
	public @Nullable ETrafficLightColor getBaselineRating() {
		return baselineRating;
	}

	/** The assessed metric's value. */
	public @Nullable Object getValue() {
		return this.value;
	}

	/**
	 * Returns the name of the assessed metric's {@link MetricDirectorySchemaEntry}. Prefer using {@link #getDisplayName()} where
	 * applicable as metric names are, in contrast to display names, never suitable for displaying to the user.
	 */
	public String getMetricName() {
		return schemaEntry.getName();
	}

	/** Returns the name of the assessed metric, see {@link #getMetricName()}. */
	public String getName() {
		return getMetricName();
	}

	/** Returns the description of the assessed metric. */
	public String getDescription() {
		return schemaEntry.getDescription();
	}

	/** Returns the value type of the assessed metric. */
	public EMetricValueType getType() {
		return schemaEntry.getValueType();
	}

	/** Returns the properties of the assessed metric. */
	public EnumSet<EMetricProperty> getProperties() {
		return schemaEntry.getProperties();
	}

	/** Returns the value formatted for display (empty if there is none). */
	public String getFormattedTextValue() {
		return MetricValueBase.createWithRawValue(schemaEntry, value).toDisplayText("");
	}

	/**
	 * Returns the user-facing display name of the assessed metric. This may be equal to the metric's name, or the
	 * display name of the metric threshold.
	 *
	 * @see #getMetricName()
	 */
	public String getDisplayName() {
		return displayName;
	}

	/** The assessed metric's trend delta value. */
	public TrendDelta getTrendDelta() {
		// A missing delta is reported as EMPTY, never null, so callers can call isAvailable
		// directly.
		return Objects.requireNonNullElse(trendDelta, TrendDelta.EMPTY);
	}

	/** The assessed metric's trend value. */
	public @Nullable ETrend getTrend() {
		return trend;
	}

	/** Whether the metric value is available for the project and commit. */
	public boolean isAvailableInProject() {
		return availableInProject;
	}

	/** The metric threshold behavior of the metric. */
	public EvaluatedMetricThreshold getMetricThreshold() {
		return metricThresholds;
	}

	/** The subpath of the metric threshold. May be {@code null}. */
	public @Nullable String getSubPath() {
		return subPath;
	}

	/** Returns true if this metric has an associated trend delta. */
	public boolean hasDelta() {
		ETrend trend = getTrend();
		// A null trend counts as having a delta, because only STABLE and NA are excluded.
		return trend != ETrend.STABLE && trend != ETrend.NA;
	}

	/** Tries to parse the trend delta as a number and returns its absolute value. */
	public Optional<Double> getAbsoluteDelta() {
		// Only numeric metrics carry a parseable delta; for example, counter set deltas list
		// several colors.
		if (schemaEntry.getValueType() != EMetricValueType.NUMERIC) {
			return Optional.empty();
		}
		// Skips both the empty and the "-" placeholder, which would not parse.
		if (!getTrendDelta().isAvailable()) {
			return Optional.empty();
		}
		String delta = getTrendDelta().formattedText();
		// strip the % suffix so that percentages are parsed as plain numbers
		delta = StringUtils.stripSuffix(delta, "%");
		try {
			// Example: "-7.3%" is stripped to "-7.3" and gives 7.3; text with several values, such
			// as a color list, fails to parse and yields empty.
			return Optional.of(Math.abs(NumericMetricComputation.NUMERIC_TREND_NUMBER_FORMAT.parse(delta).doubleValue()));
		} catch (ParseException | NumberFormatException e) {
			return Optional.empty();
		}
	}

	/** Tries to coerce the metric value as a {@code Double}. */
	public Optional<Double> getNumericValue() {
		// A null value matches the null case and gives empty instead of throwing.
		return switch (value) {
			case Number number -> Optional.of(number.doubleValue());
			case null, default -> Optional.empty();
		};
	}

	/** Returns whether low values of this metric are bad. */
	public boolean isLowBad() {
		return schemaEntry.hasProperty(EMetricProperty.LOW_IS_BAD);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		MetricAssessment that = (MetricAssessment) o;
		// baselineRating is not compared, so assessments that differ only in it are equal;
		// hashCode leaves it out as well, which keeps the two consistent.
		return availableInProject == that.availableInProject
				&& Objects.equals(schemaEntry, that.schemaEntry)
				&& Objects.equals(displayName, that.displayName)
				&& Objects.equals(value, that.value)
				&& Objects.equals(subPath, that.subPath)
				&& rating == that.rating
				&& trend == that.trend
				&& Objects.equals(trendDelta, that.trendDelta)
				&& Objects.equals(metricThresholds, that.metricThresholds);
	}

	@Override
	public int hashCode() {
		return Objects.hash(schemaEntry, displayName, value, subPath, rating, trend, trendDelta, availableInProject,
				metricThresholds);
	}
}
