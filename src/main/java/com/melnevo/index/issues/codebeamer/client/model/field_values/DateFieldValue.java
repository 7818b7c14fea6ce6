package com.melnevo.index.issues.codebeamer.client.model.field_values;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.jspecify.annotations.Nullable;

/**
 * A date field value, as the API's timestamp text.
 */
public class DateFieldValue extends AbstractFieldValue {

	@JsonProperty
	/* package */ @Nullable String value;

	/** {@inheritDoc} */
	@Override
	public @Nullable String getValue() {
		return value;
	}
}
