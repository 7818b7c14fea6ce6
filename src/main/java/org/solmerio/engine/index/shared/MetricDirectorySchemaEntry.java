package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.EnumSet;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Entry for a single metric. Contains the metric name, an optional description
 * of the metric, and the aggregation function.
 */
@ExportToTypeScript
public class MetricDirectorySchemaEntry implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/**
	 * Each name is used both on the field and on the JSON creator parameter, so they cannot drift
	 * apart.
	 */
	private static final String NAME_PROPERTY = "name";
	private static final String DESCRIPTION_PROPERTY = "description";
	private static final String AGGREGATION_PROPERTY = "aggregation";
	private static final String PROPERTIES_PROPERTY = "properties";
	private static final String VALUE_TYPE_PROPERTY = "valueType";

	/** The name of this metric. */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/** Optional description for this metric. */
	@JsonProperty(DESCRIPTION_PROPERTY)
	private final String description;

	/** The aggregation function. */
	@JsonProperty(AGGREGATION_PROPERTY)
	private final EAggregation aggregation;

	/** A set of properties for this metric. May be empty. */
	@JsonProperty(PROPERTIES_PROPERTY)
	private final EnumSet<EMetricProperty> properties;

	/** The value type. */
	@JsonProperty(VALUE_TYPE_PROPERTY)
	private final EMetricValueType valueType;

	/** Simple constructor. Passes through all fields. */
	@JsonCreator
	public MetricDirectorySchemaEntry(@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(DESCRIPTION_PROPERTY) String description,
			@JsonProperty(AGGREGATION_PROPERTY) EAggregation aggregation,
			@JsonProperty(VALUE_TYPE_PROPERTY) EMetricValueType valueType,
			@JsonProperty(PROPERTIES_PROPERTY) EnumSet<EMetricProperty> properties) {
		this.name = name;
		this.description = description;
		this.aggregation = aggregation;
		this.valueType = valueType;
		// EnumSet.copyOf of an EnumSet works even when empty, but a null properties value throws
		// here, so the JSON must include the property.
		this.properties = EnumSet.copyOf(properties);
	}

	/** Returns the metric name. */
	public String getName() {
		return name;
	}

	/** Returns the metric description. */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the aggregation function (with {@link EAggregation#NONE} as the
	 * default).
	 */
	public EAggregation getAggregation() {
		// A null aggregation, as from JSON lacking the property, is reported as NONE.
		if (aggregation == null) {
			return EAggregation.NONE;
		}
		return aggregation;
	}

	/**
	 * Returns whether this metric has the {@link EMetricProperty#HIDDEN} property.
	 */
	public boolean isHidden() {
		return hasProperty(EMetricProperty.HIDDEN);
	}

	/** Returns the value type. */
	public EMetricValueType getValueType() {
		return valueType;
	}

	/**
	 * Returns the value of the specified property. If the property is not set, then
	 * 'false' is returned.
	 */
	public boolean hasProperty(EMetricProperty property) {
		// Properties are never null after construction, so this check needs no null guard.
		return properties.contains(property);
	}

	@Override
	public String toString() {
		return name + ":" + valueType;
	}

	/** Aggregation functions supported in meta data. */
	@ExportToTypeScript
	public enum EAggregation {
		/** Aggregation by summation. */
		SUM,
		/** Aggregation by minimum. */
		MIN,
		/** Aggregation by maximum. */
		MAX,
		/** Set union of values. */
		UNION,
		/** No aggregation strategy. Used as fallback. */
		NONE
	}

	/** Returns the properties of the metric. */
	public EnumSet<EMetricProperty> getProperties() {
		// The stored set is returned itself, so changes to it alter this entry.
		return properties;
	}
}
