package com.melnevo.index.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.architecture.assessment.shared.CodeMapping;
import org.solmerio.engine.commons.architecture.EStereotype;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/** Component with position and dimension for editor. */
public class ArchitectureEditorComponentInfo {

	/** Name of component. */
	@JsonProperty
	private final String name;

	/** Optional comment for the component */
	@JsonProperty
	private final String comment;

	/** The stereotype of the component. */
	@JsonProperty
	private final EStereotype stereotype;

	/** List of the file patterns associated. */
	@JsonProperty
	private final List<CodeMapping> codeMappings = new ArrayList<>();

	/** The position on the scroll pane. */
	@JsonProperty
	private final Point position;

	/** The width and height of the nested elements. */
	@JsonProperty
	private final Dimension dimension;

	/** Subcomponents of this component. */
	@JsonProperty
	private final List<ArchitectureEditorComponentInfo> subComponents;

	/** Optional specification item. */
	@JsonProperty
	private final @Nullable String specItemMapping;

	/**
	 * Code mappings are not a constructor parameter; they start as an empty list that Jackson
	 * fills through the field.
	 */
	@JsonCreator
	public ArchitectureEditorComponentInfo(@JsonProperty String name, @JsonProperty String comment,
			@JsonProperty EStereotype stereotype, @JsonProperty Point position, @JsonProperty Dimension dimension,
			@JsonProperty List<ArchitectureEditorComponentInfo> subComponents, @JsonProperty @Nullable String specItemMapping) {
		this.name = name;
		this.comment = comment;
		this.stereotype = stereotype;
		this.position = position;
		this.dimension = dimension;
		// The given sub-component list is stored as passed, not copied, and the getter returns it
		// directly.
		this.subComponents = subComponents;
		this.specItemMapping = specItemMapping;
	}

	/**
	 * @return The position of this editor element.
	 */
	public Point getPosition() {
		return position;
	}

	/**
	 * @return The name of this editor element.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return The comment of this editor element.
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * @return The stereotype of this editor element.
	 */
	public EStereotype getStereotype() {
		return stereotype;
	}

	/**
	 * @return The list of file patterns of this element.
	 */
	public List<CodeMapping> getCodeMappings() {
		// Returns the mutable internal list, so callers can add mappings in place.
		return codeMappings;
	}

	/**
	 * @return The dimensions of this editor element.
	 */
	public Dimension getDimension() {
		return dimension;
	}

	/**
	 * @return The list of sub components of this editor element.
	 */
	public List<ArchitectureEditorComponentInfo> getSubComponents() {
		return subComponents;
	}

	/**
	 * @return The optional specification item.
	 */
	public @Nullable String getSpecItemMapping() {
		return specItemMapping;
	}
}
