/*
 * Exposes a JSON boolean field value as the text "true" or "false".
 */
package com.melnevo.index.issues.codebeamer.client.model.field_values;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.jspecify.annotations.Nullable;

/**
 * A boolean field value.
 */
public class BoolFieldValue extends AbstractFieldValue {

	/**
	 * Boxed, so an absent or JSON null value stays null.
	 */
	@JsonProperty
	/* package */ @Nullable Boolean value;

	/** {@inheritDoc} */
	@Override
	public @Nullable String getValue() {
		return value == null ? null : value.toString();
	}
}
