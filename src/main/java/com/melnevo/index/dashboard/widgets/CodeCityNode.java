package com.melnevo.index.dashboard.widgets;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.melnevo.index.testgap.treemap.TreeMapNode;

import java.awt.Color;

import org.solmerio.lib.commons.test.NoIndexValueClass;

/**
 * Stores a code city tree map node. In addition to the simple {@link TreeMapNode}, the height of the building is
 * stored separately.
 */
@NoIndexValueClass
@JsonDeserialize
public class CodeCityNode extends TreeMapNode {

	/** JSON attribute name for {@link #buildingHeight}. */
	public static final String BUILDING_HEIGHT_PROPERTY = "buildingHeight";
	private static final String HEIGHT_VALUE_PROPERTY = "heightValue";

	/** Height of the building. */
	@JsonProperty
	private final double buildingHeight;

	/**
	 * Value of the metric used for the height of the building in the code city visualization.
	 */
	@JsonProperty
	private final String heightValue;

	/** Constructor. */
	@JsonCreator
	public CodeCityNode(@JsonProperty String uniformPath, @JsonProperty double area,
						@JsonProperty double buildingHeight, @JsonProperty("metricValue") String colorMetricValue,
						@JsonProperty(HEIGHT_VALUE_PROPERTY) String heightMetricValue, @JsonProperty Color color) {
		// The color metric is read from "metricValue" so the JSON name matches the plain tree map
		// node.
		super(uniformPath, area, colorMetricValue, color);
		this.buildingHeight = buildingHeight;
		// Serialized under "heightValue", the same name the constructor reads, so a node
		// round-trips through JSON.
		this.heightValue = heightMetricValue;
	}
}
