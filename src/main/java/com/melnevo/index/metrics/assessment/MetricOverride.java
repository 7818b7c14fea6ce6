/*
 * Holds a metric or group name with up to three replacement values (rating, trend and trend delta
 * text), each paired with a boolean flag that says whether it is overridden. The constructor
 * stores the arguments as given, and equals and hashCode compare all seven fields, so instances
 * can serve as set members or map keys.
 */
package com.melnevo.index.metrics.assessment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Overrides the rating, trend and trend delta of a metric. Overrides are applied to specific metric names.
 */
@IndexValueClass(containedInBackup = true)
public class MetricOverride implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the metric / group to be overridden. */
	@JsonProperty
	private final String name;

	/**
	 * Replacement rating, which may be null; its flag is a separate field, so a null rating with
	 * the flag set is not equal to one with the flag unset.
	 */
	@JsonProperty
	private final @Nullable ETrafficLightColor rating;

	@JsonProperty
	private final boolean isRatingOverridden;

	@JsonProperty
	private final @Nullable ETrend trend;

	@JsonProperty
	private final boolean isTrendOverridden;

	/**
	 * Kept as plain text rather than a TrendDelta record.
	 */
	@JsonProperty
	private final @Nullable String trendDelta;

	@JsonProperty
	private final boolean isTrendDeltaOverridden;

	/** Constructor. */
	@JsonCreator
	public MetricOverride(@JsonProperty String name, @JsonProperty ETrafficLightColor rating, @JsonProperty boolean isRatingOverridden,
						  @JsonProperty ETrend trend, @JsonProperty boolean isTrendOverridden,
						  @JsonProperty String trendDelta, @JsonProperty boolean isTrendDeltaOverridden) {
		this.name = name;
		this.rating = rating;
		this.isRatingOverridden = isRatingOverridden;
		this.trend = trend;
		this.isTrendOverridden = isTrendOverridden;
		this.trendDelta = trendDelta;
		this.isTrendDeltaOverridden = isTrendDeltaOverridden;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		MetricOverride that = (MetricOverride) o;
		// Calls name.equals directly, so this instance's name must be non-null.
		return isRatingOverridden == that.isRatingOverridden
				&& isTrendOverridden == that.isTrendOverridden
				&& isTrendDeltaOverridden == that.isTrendDeltaOverridden
				&& name.equals(that.name)
				&& rating == that.rating
				&& trend == that.trend
				&& Objects.equals(trendDelta, that.trendDelta);
	}

	@Override
	public int hashCode() {
		// Hashes the same seven fields that equals compares, so equal overrides get equal hash
		// codes.
		return Objects.hash(name, rating, isRatingOverridden, trend, isTrendOverridden, trendDelta, isTrendDeltaOverridden);
	}
}
