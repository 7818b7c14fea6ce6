package com.melnevo.index.issues.codebeamer.client.model.field_values;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.jspecify.annotations.Nullable;

/**
 * A field value of one or more country codes. The value is the comma-separated list of its entries.
 */
public class CountryFieldValue extends AbstractFieldValue {

	@JsonProperty
	/* package */ @Nullable List<String> values;

	/** {@inheritDoc} */
	@Override
	public @Nullable String getValue() {
		if (values == null) {
			return null;
		}
		return String.join(", ", values);
	}
}
