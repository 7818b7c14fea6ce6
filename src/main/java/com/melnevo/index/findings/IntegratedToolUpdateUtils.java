package com.melnevo.index.findings;

import java.util.Set;

/**
 * Utilities for the updaters that generate check mappings and descriptions of integrated tools.
 */
public final class IntegratedToolUpdateUtils {

	/** Characters that have a meaning in Markdown when they appear in a readable check name. */
	private static final Set<Character> MARKDOWN_SPECIAL_CHARACTERS = Set.of('\\', '`', '*', '_', '[', ']', '<', '>',
			'#', '|');

	private IntegratedToolUpdateUtils() {
	}

	/**
	 * Escapes the characters of the text that Markdown would interpret (e.g. "*" or "_"), so that the text is shown
	 * literally. Already escaped characters are kept as they are.
	 */
	public static String makeMarkdownUnambiguous(String text) {
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length() && MARKDOWN_SPECIAL_CHARACTERS.contains(text.charAt(i + 1))) {
				result.append(c).append(text.charAt(i + 1));
				i++;
			} else if (MARKDOWN_SPECIAL_CHARACTERS.contains(c)) {
				result.append('\\').append(c);
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}
}
