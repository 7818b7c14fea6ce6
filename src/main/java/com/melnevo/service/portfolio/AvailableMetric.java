package com.melnevo.service.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.shared.EMetricValueType;

import org.jspecify.annotations.Nullable;

/**
 * Adapted {@link com.melnevo.core.metrics.AggregatedValueMetricInfo} for the portfolio view.
 *
 * @param name the long technical and also display name
 * @param valueType may be {@code null} if the metric occurs in the currently assessed files but is not part of
 *                  the value metrics expected by Melnevo (e.g. a fake metric prefixed with {@code fake_}).
 */
public record AvailableMetric(
		@JsonProperty
		String name,
		@JsonProperty
		@Nullable EMetricValueType valueType,
		@JsonProperty
		boolean sizeMetric,
		@JsonProperty
		boolean assessed
) {
	/**
	 * Each accessor repeats the annotation so the property is serialized under the plain component
	 * name.
	 */
	@JsonProperty
	@Override
	public String name() {
		return name;
	}

	@JsonProperty
	@Override
	public @Nullable EMetricValueType valueType() {
		// May be null for metrics Melnevo does not know, such as ones prefixed with fake_.
		return valueType;
	}

	@JsonProperty
	@Override
	public boolean sizeMetric() {
		return sizeMetric;
	}

	@JsonProperty
	@Override
	public boolean assessed() {
		return assessed;
	}
}
