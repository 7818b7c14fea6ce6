package com.melnevo.index.issues.codebeamer.client.model.field_values;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.jspecify.annotations.Nullable;

/**
 * A text field value in wiki markup.
 */
public class WikiTextFieldValue extends AbstractFieldValue {

	@JsonProperty
	/* package */ @Nullable String value;

	/** {@inheritDoc} */
	@Override
	public @Nullable String getValue() {
		return value;
	}
}
