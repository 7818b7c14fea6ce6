package com.melnevo.index.issues.codebeamer.client.model.field_values;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.jspecify.annotations.Nullable;

/**
 * A color field value, e.g. a hex color code.
 */
public class ColorFieldValue extends AbstractFieldValue {

	@JsonProperty
	/* package */ @Nullable String value;

	/** {@inheritDoc} */
	@Override
	public @Nullable String getValue() {
		return value;
	}
}
