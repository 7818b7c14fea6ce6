/*
 * Exposes a JSON duration in milliseconds as its decimal text, e.g. 90000 gives "90000".
 */
package com.melnevo.index.issues.codebeamer.client.model.field_values;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.jspecify.annotations.Nullable;

/**
 * A duration field value in milliseconds.
 */
public class DurationFieldValue extends AbstractFieldValue {

	/**
	 * Boxed, so an absent or JSON null duration stays null.
	 */
	@JsonProperty
	/* package */ @Nullable Long value;

	/** {@inheritDoc} */
	@Override
	public @Nullable String getValue() {
		return value == null ? null : value.toString();
	}
}
