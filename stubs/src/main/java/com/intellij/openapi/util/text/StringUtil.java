// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.util.text;

/** Stand-in: string utilities. */
public class StringUtil {

	/** Removes the suffix from the end of the text, if it is there. */
	public static String trimEnd(String text, String suffix) {
		return text.endsWith(suffix) ? text.substring(0, text.length() - suffix.length()) : text;
	}

	/** Removes the prefix from the start of the text, if it is there. */
	public static String trimStart(String text, String prefix) {
		return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
	}

	/** Removes all leading occurrences of the character. */
	public static String trimLeading(String text, char character) {
		int start = 0;
		while (start < text.length() && text.charAt(start) == character) {
			start++;
		}
		return text.substring(start);
	}
}
