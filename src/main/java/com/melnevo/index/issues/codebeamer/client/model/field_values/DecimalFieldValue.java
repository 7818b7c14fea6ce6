/*
 * Exposes a JSON decimal field value as text via Double.toString, e.g. 2.5 gives "2.5" and 3 gives
 * "3.0".
 */
package com.melnevo.index.issues.codebeamer.client.model.field_values;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.jspecify.annotations.Nullable;

/**
 * A decimal field value.
 */
public class DecimalFieldValue extends AbstractFieldValue {

	@JsonProperty
	/* package */ @Nullable Double value;

	/** {@inheritDoc} */
	@Override
	public @Nullable String getValue() {
		// A null value yields null, not the text "null".
		return value == null ? null : value.toString();
	}
}
