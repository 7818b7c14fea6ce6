/*
 * Exposes a JSON integer field value as its decimal text, e.g. -7 gives "-7".
 */
package com.melnevo.index.issues.codebeamer.client.model.field_values;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.jspecify.annotations.Nullable;

/**
 * An integer field value.
 */
public class IntegerFieldValue extends AbstractFieldValue {

	@JsonProperty
	/* package */ @Nullable Integer value;

	/** {@inheritDoc} */
	@Override
	public @Nullable String getValue() {
		// A null value yields null, not the text "null".
		return value == null ? null : value.toString();
	}
}
