/*
 * Suggests query completions from a keyed object index. The base class tokenizes the query, works
 * out what is being typed, and calls back into this class for values or function arguments. Values
 * merge the extra per-field suggestions with the index's known values. Function arguments come
 * from suppliers keyed by keyword and argument position.
 */
package org.solmerio.engine.persistence.index.keyed.query.autocomplete;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Suggests completions of queries on a keyed object index: its known columns as fields, its known values (plus
 * given additional ones per field) as values, and given suggestions for function arguments.
 */
public class IndexAutocompleter extends QueryAutocompleterBase {

	/** The index. */
	private final IKeyedObjectIndex<?> index;

	/** Additional value suggestions by field. */
	private final Map<String, List<String>> additionalValueSuggestions;

	/** Suggestions for function arguments by function keyword and argument index. */
	private final Map<Pair<EQueryTokenType, Integer>, SupplierWithException<List<String>, ?>> functionArgumentSuggestions;

	/** Constructor without function argument suggestions. */
	public IndexAutocompleter(IKeyedObjectIndex<?> index, Map<String, List<String>> additionalValueSuggestions,
			int maxSuggestions) throws StorageException {
		// With an empty map, every function argument lookup yields no suggestions.
		this(index, additionalValueSuggestions, Map.of(), maxSuggestions);
	}

	/** Constructor. */
	public IndexAutocompleter(IKeyedObjectIndex<?> index, Map<String, List<String>> additionalValueSuggestions,
			Map<Pair<EQueryTokenType, Integer>, SupplierWithException<List<String>, ?>> functionArgumentSuggestions,
			int maxSuggestions) throws StorageException {
		// Field names typed in queries are matched against these columns; reading them can throw
		// StorageException.
		super(maxSuggestions, index.getKnownColumns());
		this.index = index;
		this.additionalValueSuggestions = additionalValueSuggestions;
		this.functionArgumentSuggestions = functionArgumentSuggestions;
	}

	@Override
	protected List<String> getValuesStartingWith(QueryFieldReference reference, String prefix)
			throws StorageException {
		// Field names resolve ignoring case, so a typed "Status" looks up both sources under the
		// known column "status". An unknown field keeps its typed text.
		String field = resolveAttributeName(reference.attributeName());
		if (field == null) {
			field = reference.attributeName();
		}
		// The extra suggestions are copied, so the addAll never changes the caller's map.
		// filterValuesByPrefix later drops duplicates and sorts.
		List<String> values = new ArrayList<>(additionalValueSuggestions.getOrDefault(field, List.of()));
		values.addAll(index.getKnownValues(field));
		return filterValuesByPrefix(values, prefix);
	}

	@Override
	protected List<String> getFunctionArgumentsStartingWith(EQueryTokenType functionKeyword, int argumentIndex,
			String prefix) throws StorageException {
		// The argument index is zero-based and counted by commas, so "issue_query(a, " gives
		// (ISSUE_QUERY, 1).
		SupplierWithException<List<String>, ?> supplier = functionArgumentSuggestions
				.get(new Pair<>(functionKeyword, argumentIndex));
		if (supplier == null) {
			return List.of();
		}
		try {
			return filterValuesByPrefix(supplier.get(), prefix);
		} catch (Exception e) {
			// A StorageException passes through unchanged; any other supplier failure is wrapped,
			// so callers only handle StorageException.
			if (e instanceof StorageException storageException) {
				throw storageException;
			}
			throw new StorageException("Cannot compute suggestions for " + functionKeyword, e);
		}
	}
}
