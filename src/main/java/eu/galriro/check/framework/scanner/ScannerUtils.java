package eu.galriro.check.framework.scanner;

import java.util.List;

/**
 * Entry point for scanning texts into tokens.
 */
public final class ScannerUtils {

	/** The origin id of tokens scanned without a known origin. */
	public static final String UNKNOWN_ORIGIN = "";

	private ScannerUtils() {
		// utility class
	}

	/** Returns the tokens of the text in the given language, with an unknown origin. */
	public static List<IToken> getTokens(String text, ELanguage language) {
		return getTokens(text, language, UNKNOWN_ORIGIN);
	}

	/** Returns the tokens of the text in the given language; each token carries the origin id. */
	public static List<IToken> getTokens(String text, ELanguage language, String originId) {
		return new Scanner(language, text, originId).scan();
	}
}
