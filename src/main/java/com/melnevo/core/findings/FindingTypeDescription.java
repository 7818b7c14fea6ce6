package com.melnevo.core.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Jackson binds the three constructor properties by name; the property descriptions map is filled
 * afterwards through the field annotation, so it starts empty and is never replaced.
 */
@IndexValueClass
public class FindingTypeDescription implements Serializable {
	/** Version used for UID. */
	private static final long serialVersionUID = 1;

	/** Name for the name property. */
	private static final String NAME_PROPERTY = "name";

	/** Name for the description property. */
	private static final String DESCRIPTION_PROPERTY = "description";

	/** Name of the tool property. */
	private static final String TOOL_PROPERTY = "tool";

	/** Name of property descriptions property. */
	private static final String PROPERTY_DESCRIPTIONS_PROPERTY = "propertyDescriptions";

	/** The finding type name. */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/** The finding type description. */
	@JsonProperty(DESCRIPTION_PROPERTY)
	private final String description;

	/** The tool used to create the findings. */
	@JsonProperty(TOOL_PROPERTY)
	private final EAnalysisTool tool;

	/** The descriptions of the properties of this finding. */
	@JsonProperty(PROPERTY_DESCRIPTIONS_PROPERTY)
	private final Map<String, String> propertyDescriptions = new HashMap<>();

	/** Constructor. */
	@JsonCreator
	public FindingTypeDescription(
			@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(DESCRIPTION_PROPERTY) String description,
			@JsonProperty(TOOL_PROPERTY) EAnalysisTool tool) {
		this.name = name;
		this.description = description;
		this.tool = tool;
	}

	/**
	 * Constructor.
	 *
	 * @param findingDescriptor contains the information for this type description. See {@link FindingDescriptor} for
	 *                          details.
	 */
	public FindingTypeDescription(FindingDescriptor findingDescriptor) {
		this(findingDescriptor.getReadableName(), findingDescriptor.getDescription(), findingDescriptor.getTool());
		// Copies the descriptor's entries into this object's own map, so later calls to
		// setPropertyDescription do not write into the descriptor's map.
		propertyDescriptions.putAll(findingDescriptor.getPropertyDescriptions());
	}

	/** Returns the description for this type. */
	public String getDescription() {
		return description;
	}

	/** Returns the name of this type. */
	public String getName() {
		return name;
	}

	/** Returns the tool used to create these findings. */
	public EAnalysisTool getTool() {
		return tool;
	}

	/** Adds a property description for the given property. */
	public void setPropertyDescription(String propertyName, String description) {
		// A second call for the same property name replaces the earlier description.
		propertyDescriptions.put(propertyName, description);
	}

	/**
	 * Returns the property descriptions for this type. The descriptions are keyed by the names of the corresponding
	 * properties.
	 */
	public Map<String, String> getPropertyDescriptions() {
		// Returns the live map, so changes made by callers show up in this object.
		return propertyDescriptions;
	}

}
