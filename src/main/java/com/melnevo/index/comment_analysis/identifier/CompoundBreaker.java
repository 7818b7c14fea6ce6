package com.melnevo.index.comment_analysis.identifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Breaks compound identifiers (camel case, snake case, kebab case, e.g. {@code maxLineLength},
 * {@code MAX_LINE_LENGTH}, {@code HTTPServer2Config}) into their words.
 */
public final class CompoundBreaker {

	private CompoundBreaker() {
		// utility class
	}

	/**
	 * Returns the words of the given identifier in order. Word boundaries are non-alphanumeric characters, changes
	 * from lower to upper case, the last upper case letter of an upper case run followed by a lower case letter
	 * ({@code HTTPServer} gives {@code HTTP}, {@code Server}), and changes between letters and digits.
	 *
	 * @param toLowerCase whether the words are returned in lower case
	 */
	public static List<String> breakCompound(String identifier, boolean toLowerCase) {
		List<String> words = new ArrayList<>();
		StringBuilder word = new StringBuilder();
		for (int i = 0; i < identifier.length(); i++) {
			char current = identifier.charAt(i);
			if (!Character.isLetterOrDigit(current)) {
				addWord(words, word, toLowerCase);
				continue;
			}
			if (!word.isEmpty() && isBoundary(identifier, i)) {
				addWord(words, word, toLowerCase);
			}
			word.append(current);
		}
		addWord(words, word, toLowerCase);
		return words;
	}

	/** Returns whether a new word starts at the given index (whose character is a letter or digit). */
	private static boolean isBoundary(String identifier, int index) {
		char previous = identifier.charAt(index - 1);
		char current = identifier.charAt(index);
		if (Character.isDigit(previous) != Character.isDigit(current)) {
			return true;
		}
		if (Character.isLowerCase(previous) && Character.isUpperCase(current)) {
			return true;
		}
		return Character.isUpperCase(previous) && Character.isUpperCase(current) && index + 1 < identifier.length()
				&& Character.isLowerCase(identifier.charAt(index + 1));
	}

	private static void addWord(List<String> words, StringBuilder word, boolean toLowerCase) {
		if (word.isEmpty()) {
			return;
		}
		String text = word.toString();
		if (toLowerCase) {
			text = text.toLowerCase(Locale.ROOT);
		}
		words.add(text);
		word.setLength(0);
	}
}
