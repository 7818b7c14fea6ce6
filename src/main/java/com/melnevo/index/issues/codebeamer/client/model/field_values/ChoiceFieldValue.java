package com.melnevo.index.issues.codebeamer.client.model.field_values;

import java.util.List;
import com.melnevo.index.issues.codebeamer.client.model.references.AbstractReference;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.jspecify.annotations.Nullable;

/**
 * A field value of one or more chosen options or referenced entities. The value is the comma-separated list of its entries.
 */
public class ChoiceFieldValue extends AbstractFieldValue {

	@JsonProperty
	/* package */ @Nullable List<AbstractReference> values;

	/** {@inheritDoc} */
	@Override
	public @Nullable String getValue() {
		if (values == null) {
			return null;
		}
		return String.join(", ", values.stream().map(AbstractReference::getName).toList());
	}
}
