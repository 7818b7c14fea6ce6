package eu.galriro.check.framework.shallowparser;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Utility methods for working with the texts of token streams.
 */
public final class TokenStreamTextUtils {

	private TokenStreamTextUtils() {
		// utility class
	}

	/** Concatenates the texts of the tokens without separator. */
	public static String concatTokenTexts(List<IToken> tokens) {
		return concatTokenTexts(tokens, "");
	}

	/** Concatenates the texts of the tokens, separated by the separator. */
	public static String concatTokenTexts(List<IToken> tokens, String separator) {
		return tokens.stream().map(IToken::getText).collect(Collectors.joining(separator));
	}

	/** Returns whether the texts occur as consecutive tokens starting at the index. */
	public static boolean hasSequence(List<IToken> tokens, int start, String... texts) {
		if (start < 0 || start + texts.length > tokens.size()) {
			return false;
		}
		for (int i = 0; i < texts.length; i++) {
			if (!tokens.get(start + i).getText().equals(texts[i])) {
				return false;
			}
		}
		return true;
	}

	/** Returns the start indexes of all occurrences of the texts as consecutive tokens at or after the start. */
	public static List<Integer> findAllSequences(List<IToken> tokens, int start, String... texts) {
		List<Integer> result = new ArrayList<>();
		for (int i = Math.max(0, start); i + texts.length <= tokens.size(); i++) {
			if (hasSequence(tokens, i, texts)) {
				result.add(i);
			}
		}
		return result;
	}

	/**
	 * Returns whether the texts occur as consecutive tokens starting at the index, comparing the texts case
	 * sensitively or not.
	 */
	public static boolean hasSequence(List<IToken> tokens, int start, boolean caseSensitive, String... texts) {
		if (start < 0 || start + texts.length > tokens.size()) {
			return false;
		}
		for (int i = 0; i < texts.length; i++) {
			String text = tokens.get(start + i).getText();
			if (caseSensitive ? !text.equals(texts[i]) : !text.equalsIgnoreCase(texts[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the start indexes of all occurrences of the texts as consecutive tokens at or after the start whose
	 * first token is of the given type.
	 */
	public static List<Integer> findAllSequences(List<IToken> tokens, int start, ETokenType firstTokenType,
			String... texts) {
		List<Integer> result = new ArrayList<>();
		for (int i = Math.max(0, start); i + texts.length <= tokens.size(); i++) {
			if (tokens.get(i).getType() == firstTokenType && hasSequence(tokens, i, texts)) {
				result.add(i);
			}
		}
		return result;
	}
}
