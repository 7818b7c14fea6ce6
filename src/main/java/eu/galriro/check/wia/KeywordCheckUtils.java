package eu.galriro.check.wia;

import java.util.Collection;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Utility methods for checks that look for (or ignore) keywords given as regular expressions.
 */
public final class KeywordCheckUtils {

	/** Matches nothing. */
	private static final String MATCH_NOTHING = "(?!)";

	private KeywordCheckUtils() {
		// utility class
	}

	/** Returns a pattern matching texts that fully match one of the regular expressions (none if empty). */
	public static Pattern compileIgnorePattern(Collection<String> regexes) {
		if (regexes.isEmpty()) {
			return Pattern.compile(MATCH_NOTHING);
		}
		return Pattern.compile(regexes.stream().map(regex -> "(?:" + regex + ")").collect(Collectors.joining("|")));
	}
}
