package org.solmerio.engine.core.pattern;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Transforms strings with a list of regex patterns and replacements: the first pattern that matches the whole string
 * replaces it.
 */
public class StringTransformation implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The patterns and their replacements. */
	private final PairList<Pattern, String> transformations;

	/** Creates a transformation without patterns, leaving strings unchanged. */
	public StringTransformation() {
		this(new PairList<>());
	}

	/** Creates the transformation of the patterns and replacements. */
	public StringTransformation(PairList<Pattern, String> transformations) {
		this.transformations = new PairList<>(transformations);
	}

	/** Creates the transformation of the regexes and replacements; an invalid regex is rejected. */
	public static StringTransformation fromStringPairs(PairList<String, String> transformations)
			throws SolmeRioException {
		StringTransformation result = new StringTransformation();
		for (int i = 0; i < transformations.size(); i++) {
			result.add(transformations.getFirst(i), transformations.getSecond(i));
		}
		return result;
	}

	/** Adds a regex and its replacement; an invalid regex is rejected. */
	public void add(String regex, String replacement) throws SolmeRioException {
		try {
			transformations.add(Pattern.compile(regex), replacement);
		} catch (PatternSyntaxException e) {
			throw new SolmeRioException("Invalid regex '" + regex + "': " + e.getDescription(), e);
		}
	}

	/** Whether there are any patterns. */
	public boolean containsTransformations() {
		return !transformations.isEmpty();
	}

	/** Transforms the string with the first matching pattern; returns it unchanged if none matches. */
	public String apply(String string) {
		for (int i = 0; i < transformations.size(); i++) {
			Matcher matcher = transformations.getFirst(i).matcher(string);
			if (matcher.matches()) {
				return matcher.replaceFirst(transformations.getSecond(i));
			}
		}
		return string;
	}

	/** Like {@link #apply(String)}, but leaves the empty string unchanged. */
	public String applyWithoutMatchingEmptyString(String string) {
		if (string.isEmpty()) {
			return string;
		}
		return apply(string);
	}
}
