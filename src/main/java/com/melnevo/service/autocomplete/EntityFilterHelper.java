package com.melnevo.service.autocomplete;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Stream;

import jakarta.ws.rs.BadRequestException;

/**
 * Filters entities for autocompletion by their names: a name matches if it contains the search query
 * (case-insensitive), or, for regex queries, if the regular expression (case-insensitive) is found in it.
 *
 * @param <T> the type of the entities
 */
public class EntityFilterHelper<T> {

	/** Extracts the name the query is matched against. */
	private final Function<T, String> nameExtractor;

	/** Constructor. */
	public EntityFilterHelper(Function<T, String> nameExtractor) {
		this.nameExtractor = nameExtractor;
	}

	/**
	 * Returns the matching entities, sorted by the comparator and limited to the maximal number of results.
	 *
	 * @throws BadRequestException if the query is an invalid regular expression
	 */
	public Stream<T> filter(List<T> entities, String query, boolean isRegex, int maxResults,
			Comparator<T> comparator) {
		Predicate<String> nameMatcher = createNameMatcher(query, isRegex);
		return entities.stream().filter(entity -> nameMatcher.test(nameExtractor.apply(entity))).sorted(comparator)
				.limit(Math.max(0, maxResults));
	}

	/** Creates the predicate matching names against the query. */
	private static Predicate<String> createNameMatcher(String query, boolean isRegex) {
		if (isRegex) {
			try {
				Pattern pattern = Pattern.compile(query, Pattern.CASE_INSENSITIVE);
				return name -> name != null && pattern.matcher(name).find();
			} catch (PatternSyntaxException e) {
				throw new BadRequestException("Invalid regular expression: " + e.getMessage(), e);
			}
		}
		String lowerCaseQuery = query.toLowerCase(Locale.ROOT);
		return name -> name != null && name.toLowerCase(Locale.ROOT).contains(lowerCaseQuery);
	}
}
