package com.melnevo.index.quality_report.slides;

import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A metric shown in a {@link MetricTrendChartSlide}, with the color of its line. */
@IndexValueClass(containedInBackup = true)
public class TrendChartMetric implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the metric. */
	@JsonProperty("name")
	private final String name;

	/** The color of the metric's line, <code>null</code> for the default color. */
	@JsonProperty("color")
	private final @Nullable String color;

	/** Constructor. */
	@JsonCreator
	public TrendChartMetric(@JsonProperty("name") String name, @JsonProperty("color") @Nullable String color) {
		this.name = name;
		this.color = color;
	}

	/** @see #name */
	public String getName() {
		return name;
	}

	/** @see #color */
	public @Nullable String getColor() {
		return color;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TrendChartMetric other && name.equals(other.name) && Objects.equals(color, other.color);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, color);
	}
}
