package com.melnevo.service.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A pojo class that represents one option of a rules' configuration.
 */
@ExportToTypeScript
/* package */ class RuleOption {

	/** Keys */
	private static final String NAME_PROPERTY = "name";
	/**
	 * These strings are the JSON keys, shared by the field annotations and the constructor
	 * parameters, so renaming one changes the wire format in both directions at once.
	 */
	private static final String DESCRIPTION_PROPERTY = "description";
	private static final String VISIBILITY_PROPERTY = "visibility";
	private static final String TYPE_PROPERTY = "type";
	private static final String VALUE_PROPERTY = "value";
	/**
	 * This one is protected, unlike the other keys, so code outside this class can refer to the
	 * multi-line flag key.
	 */
	protected static final String MULTILINE_TEXT_PROPERTY = "multilineText";

	/** The name of the option */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/** The description of the option */
	@JsonProperty(DESCRIPTION_PROPERTY)
	private final String description;

	/** The visibility of the option */
	@JsonProperty(VISIBILITY_PROPERTY)
	private final EConfigVisibility visibility;

	/**
	 * The type of the value (i.e. this is the classname of the actual value
	 * type)
	 */
	@JsonProperty(TYPE_PROPERTY)
	private final String type;

	/**
	 * The actual value. Can be {@code null} if no value is specified.
	 */
	@JsonProperty(VALUE_PROPERTY)
	private final @Nullable Object value;

	/** Denotes if the value is of type multi-line string, if applicable */
	@JsonProperty(MULTILINE_TEXT_PROPERTY)
	private final boolean isMultilineText;

	/** Standard constructor for deserialization */
	@JsonCreator
	public RuleOption(@JsonProperty(NAME_PROPERTY) String name,
					  @JsonProperty(DESCRIPTION_PROPERTY) String description,
					  @JsonProperty(VISIBILITY_PROPERTY) EConfigVisibility visibility,
					  @JsonProperty(TYPE_PROPERTY) String type,
					  @JsonProperty(VALUE_PROPERTY) @Nullable Object value,
					  @JsonProperty(MULTILINE_TEXT_PROPERTY) boolean isMultilineText) {
		// No check is made here, so any of these fields may hold null if the JSON omits the key;
		// only value is declared nullable. A missing multilineText key yields false.
		this.name = name;
		this.description = description;
		this.visibility = visibility;
		this.type = type;
		this.value = value;
		this.isMultilineText = isMultilineText;
	}
}
