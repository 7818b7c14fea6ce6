package com.melnevo.index.issues.codebeamer.client.model.field_values;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.jspecify.annotations.Nullable;

/**
 * A table field value: a list of rows, each a list of cell field values (e.g. the test steps of a test case).
 */
public class TableFieldValue extends AbstractFieldValue {

	@JsonProperty
	/* package */ @Nullable List<List<AbstractFieldValue>> values;

	/** Returns the rows of the table, each a list of cell values. */
	public @Nullable List<List<AbstractFieldValue>> getListOfTableRows() {
		return values;
	}

	/** Returns the rows, one a line, with the cells separated by " | ". */
	@Override
	public @Nullable String getValue() {
		if (values == null) {
			return null;
		}
		return values.stream().filter(Objects::nonNull).map(row -> row.stream().map(AbstractFieldValue::getValue)
				.map(v -> Objects.toString(v, "")).collect(Collectors.joining(" | ")))
				.collect(Collectors.joining("\n"));
	}
}
