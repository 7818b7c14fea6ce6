package org.solmerio.lib.commons.filesystem;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Converts ANT path patterns to regular expressions. In such patterns "**" matches any number of path segments,
 * "*" any characters within one segment and "?" a single character within one segment; a pattern ending with a
 * slash matches everything below that directory. Backslashes count as slashes.
 */
public final class AntPatternUtils {

	private AntPatternUtils() {
		// utility class
	}

	/**
	 * Converts the ANT pattern to a regular expression that matches complete paths (with slashes).
	 *
	 * @throws PatternSyntaxException
	 *             if the pattern cannot be compiled.
	 */
	public static Pattern convertPattern(String antPattern, boolean caseSensitive) {
		int flags = caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		return Pattern.compile(toRegex(antPattern), flags);
	}

	/** Same as {@link #convertPattern(String, boolean)}, but reports an invalid pattern as checked exception. */
	public static Pattern convertPatternSafe(String antPattern, boolean caseSensitive) throws SolmeRioException {
		try {
			return convertPattern(antPattern, caseSensitive);
		} catch (PatternSyntaxException e) {
			throw new SolmeRioException("Invalid ANT pattern: " + antPattern, e);
		}
	}

	/** Returns the regular expression for the ANT pattern. */
	private static String toRegex(String antPattern) {
		String pattern = antPattern.replace('\\', '/');
		if (pattern.endsWith("/")) {
			pattern += "**";
		}
		StringBuilder regex = new StringBuilder();
		int i = 0;
		while (i < pattern.length()) {
			char c = pattern.charAt(i);
			if (pattern.startsWith("**/", i)) {
				regex.append("(?:.*/)?");
				i += 3;
			} else if (pattern.startsWith("**", i)) {
				regex.append(".*");
				i += 2;
			} else if (c == '*') {
				regex.append("[^/]*");
				i++;
			} else if (c == '?') {
				regex.append("[^/]");
				i++;
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
				i++;
			}
		}
		return regex.toString();
	}
}
