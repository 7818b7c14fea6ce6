package org.solmerio.engine.index.findings;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Description of a findings type. Not all fields might be available in every
 * case as different descriptions are available from different sources.
 */
@ExportToTypeScript
public class FindingTypeDescription implements Serializable {

	/** 
	 * Object version of this class. Change this if you change this class'
	 *  structure. 
	 */
	private static final long serialVersionUID = 1;

	/**
	 * Serialized under this JSON key; the same key names apply to the other annotated fields.
	 */
	@JsonProperty("name")
	private final String name;

	@JsonProperty("description")
	private final String description;

	/**
	 * Has no JSON annotation, unlike the other fields, so it is not given a JSON property name
	 * here.
	 */
	private final EAnalysisTool tool;

	/**
	 * Maps a property name to its description. It starts empty and is filled only by the
	 * descriptor constructor or the setter.
	 */
	@JsonProperty("propertyDescriptions")
	private final Map<String, String> propertyDescriptions = new HashMap<>();

	/** Constructor */
	public FindingTypeDescription(String name, String description, EAnalysisTool tool) {
		this.name = name;
		this.description = description;
		this.tool = tool;
	}

	/** Constructor using a finding descriptor */
	public FindingTypeDescription(FindingDescriptor findingDescriptor) {
		// The property descriptions are copied into this object's own map, so later changes to the
		// descriptor's map do not affect this object.
		this(findingDescriptor.getName(), findingDescriptor.getDescription(), findingDescriptor.getTool());

		propertyDescriptions.putAll(findingDescriptor.getPropertyDescriptions());
	}

	/** The full finding type description. */
	public String getDescription() {
		return description;
	}

	/** The finding type name. */
	public String getName() {
		return name;
	}

	/** The analysis tool this description is for. */
	public EAnalysisTool getTool() {
		return tool;
	}

	/** Sets the description for the given property. */
	public void setPropertyDescription(String propertyName, String description) {
		propertyDescriptions.put(propertyName, description);
	}

	/** Returns the description for the given property name. */
	public String getPropertyDescription(String propertyName) {
		return propertyDescriptions.get(propertyName);
	}
}
