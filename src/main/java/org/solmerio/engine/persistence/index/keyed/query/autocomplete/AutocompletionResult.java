package org.solmerio.engine.persistence.index.keyed.query.autocomplete;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Suggestions for completing a query being typed.
 *
 * @param replacementStart
 *            the offset in the query from which a suggestion replaces the text (the start of the prefix)
 * @param prefix
 *            the text being completed
 * @param suggestions
 *            the suggested texts
 */
public record AutocompletionResult(@JsonProperty("replacementStart") int replacementStart,
		@JsonProperty("prefix") String prefix, @JsonProperty("suggestions") List<String> suggestions) {
}
