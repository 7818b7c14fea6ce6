/*
 * Base type for the field values of a Codebeamer item, deserialized polymorphically by Jackson.
 * The JSON "type" property picks the concrete subclass from the listed names, and because the
 * property is visible, Jackson also writes it into the type field. Each subclass renders its
 * content as a string through getValue, which TrackerItem reads for custom field values and test
 * step cells.
 */
package com.melnevo.index.issues.codebeamer.client.model.field_values;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

import org.jspecify.annotations.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", visible = true)
@JsonSubTypes({
		// The "type" text in the JSON must match one of these names exactly. With Jackson's
		// default settings, an unlisted name makes deserialization fail.
		@JsonSubTypes.Type(value = BoolFieldValue.class, name = "BoolFieldValue"),
		@JsonSubTypes.Type(value = ChoiceFieldValue.class, name = "ChoiceFieldValue"),
		@JsonSubTypes.Type(value = ColorFieldValue.class, name = "ColorFieldValue"),
		@JsonSubTypes.Type(value = CountryFieldValue.class, name = "CountryFieldValue"),
		@JsonSubTypes.Type(value = DateFieldValue.class, name = "DateFieldValue"),
		@JsonSubTypes.Type(value = DecimalFieldValue.class, name = "DecimalFieldValue"),
		@JsonSubTypes.Type(value = DurationFieldValue.class, name = "DurationFieldValue"),
		@JsonSubTypes.Type(value = IntegerFieldValue.class, name = "IntegerFieldValue"),
		@JsonSubTypes.Type(value = LanguageFieldValue.class, name = "LanguageFieldValue"),
		@JsonSubTypes.Type(value = NotSupportedFieldValue.class, name = "NotSupportedFieldValue"),
		@JsonSubTypes.Type(value = ReferredTestStepFieldValue.class, name = "ReferredTestStepFieldValue"),
		@JsonSubTypes.Type(value = TableFieldValue.class, name = "TableFieldValue"),
		@JsonSubTypes.Type(value = TextFieldValue.class, name = "TextFieldValue"),
		@JsonSubTypes.Type(value = UrlFieldValue.class, name = "UrlFieldValue"),
		@JsonSubTypes.Type(value = WikiTextFieldValue.class, name = "WikiTextFieldValue"),
})
public abstract class AbstractFieldValue {
	@JsonProperty
	int fieldId;

	@JsonProperty
	String name;

	@JsonProperty
	String type;

	@JsonProperty
	@Nullable String sharedFieldName;

	@JsonProperty
	List<String> sharedFieldNames;

	/**
	 * Returns the value of this field as a string.
	 */
	public abstract String getValue();

    /**
     * Returns the name of this field.
     */
    public String getName() {
        return name;
    }
}
