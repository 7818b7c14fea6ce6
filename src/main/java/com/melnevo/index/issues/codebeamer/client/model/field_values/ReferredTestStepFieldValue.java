package com.melnevo.index.issues.codebeamer.client.model.field_values;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.jspecify.annotations.Nullable;

/**
 * A field value of a test step reused from another test case.
 */
public class ReferredTestStepFieldValue extends AbstractFieldValue {

	@JsonProperty
	/* package */ @Nullable String value;

	/** {@inheritDoc} */
	@Override
	public @Nullable String getValue() {
		return value;
	}
}
