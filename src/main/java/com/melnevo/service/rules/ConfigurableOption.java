/*
 * Immutable record of one configurable option: name, description, visibility, type, an optional
 * value and a multiline-text flag. Jackson writes it through the annotated fields and reads it
 * back through the annotated constructor, with both sides using the same key constants.
 */
package com.melnevo.service.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
/* package */ class ConfigurableOption {
	private static final String NAME_PROPERTY = "name";
	private static final String DESCRIPTION_PROPERTY = "description";
	private static final String VISIBILITY_PROPERTY = "visibility";
	private static final String TYPE_PROPERTY = "type";
	private static final String VALUE_PROPERTY = "value";
	/**
	 * The JSON key is multilineText while the field is isMultilineText, so renaming the field
	 * leaves the wire format unchanged.
	 */
	protected static final String MULTILINE_TEXT_PROPERTY = "multilineText";

	@JsonProperty(NAME_PROPERTY)
	private final String name;
	@JsonProperty(DESCRIPTION_PROPERTY)
	private final String description;
	@JsonProperty(VISIBILITY_PROPERTY)
	private final EConfigVisibility visibility;
	@JsonProperty(TYPE_PROPERTY)
	private final String type;
	@JsonProperty(VALUE_PROPERTY)
	private final @Nullable Object value;
	@JsonProperty(MULTILINE_TEXT_PROPERTY)
	private final boolean isMultilineText;

	/**
	 * With final fields and no setters, Jackson must build instances here. Each parameter binds to
	 * the same constant as its field, so a serialized option reads back unchanged.
	 */
	@JsonCreator
	public ConfigurableOption(@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(DESCRIPTION_PROPERTY) String description,
			@JsonProperty(VISIBILITY_PROPERTY) EConfigVisibility visibility,
			@JsonProperty(TYPE_PROPERTY) String type, @JsonProperty(VALUE_PROPERTY) @Nullable Object value,
			@JsonProperty(MULTILINE_TEXT_PROPERTY) boolean isMultilineText) {
		this.name = name;
		this.description = description;
		this.visibility = visibility;
		this.type = type;
		this.value = value;
		this.isMultilineText = isMultilineText;
	}
}
