package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;

import java.awt.Color;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

import tools.jackson.databind.annotation.JsonDeserialize;

/**
 * Basic treemap node with an area and a color.
 */
@JsonDeserialize
@IndexValueClass(containedInBackup = true)
public class TreeMapNode extends TreeMapNodeBase<MetricDirectoryEntry> {

	/** The JSON property name for {@link #color}. */
	protected static final String COLOR_PROPERTY = "color";

	/**
	 * The JSON property name for {@link #metricValue}.
	 */
	protected static final String METRIC_VALUE_PROPERTY = "metricValue";

	/** The measured metric value for this entry. */
	@JsonProperty
	private final String metricValue;

	/** We use the node's color to encode complexity using color intervals. */
	@JsonProperty
	protected Color color;

	/**
	 * @param uniformPath  The relative uniform path denoting the entity that a
	 *                     root node corresponds to
	 * @param area         The area
	 * @param metricValue  The measured metric value
	 * @param color        The color
	 */
	// Constructor used by Jackson
	@JsonCreator
	public TreeMapNode(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("area") double area,
			@JsonProperty(METRIC_VALUE_PROPERTY) String metricValue,
			@JsonProperty(COLOR_PROPERTY) @Nullable Color color) {
		super(uniformPath);
		// The area is set here because the base constructor only takes the path;
		// recalculateAreaAggregates later overwrites it on nodes that have children.
		this.area = area;
		this.metricValue = metricValue;
		if (color != null) {
			this.color = color;
		} else {
			// A null color, for example when the JSON has no color property, falls back to gray,
			// so getColor never returns null for nodes built here.
			this.color = Color.GRAY;
		}
	}

	/** {@inheritDoc} */
	public Color getColor() {
		return color;
	}

	/**
	 * Returns the metricValue.
	 */
	public String getMetricValue() {
		return metricValue;
	}
}
