package com.melnevo.index.issues.codebeamer.client.model.field_values;

import org.jspecify.annotations.Nullable;

/**
 * A value of a field type that the Codebeamer API does not export; it has no value.
 */
public class NotSupportedFieldValue extends AbstractFieldValue {

	/** Returns <code>null</code>, as the API gives no value for such fields. */
	@Override
	public @Nullable String getValue() {
		return null;
	}
}
