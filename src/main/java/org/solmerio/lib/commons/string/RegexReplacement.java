package org.solmerio.lib.commons.string;

import java.io.Serial;
import java.io.Serializable;
import java.util.regex.Pattern;

/** Replaces all matches of a regular expression with a replacement (which may refer to groups). */
public class RegexReplacement implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The pattern. */
	private final Pattern pattern;

	/** The replacement. */
	private final String replacement;

	/** Constructor. */
	public RegexReplacement(String regex, String replacement) {
		this.pattern = Pattern.compile(regex);
		this.replacement = replacement;
	}

	/** Returns the pattern. */
	public Pattern getPattern() {
		return pattern;
	}

	/** Returns the string with all matches of the pattern replaced. */
	public String apply(String string) {
		return pattern.matcher(string).replaceAll(replacement);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return pattern.pattern() + " -> " + replacement;
	}
}
