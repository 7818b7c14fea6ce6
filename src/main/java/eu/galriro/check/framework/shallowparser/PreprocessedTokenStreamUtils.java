package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.IToken;

/**
 * Utility methods for token streams produced by a preprocessor.
 */
public final class PreprocessedTokenStreamUtils {

	private PreprocessedTokenStreamUtils() {
		// utility class
	}

	/**
	 * Returns whether the token was created by macro expansion. Such tokens carry an origin id of the form
	 * {@code ##...##} instead of the uniform path of their file.
	 */
	public static boolean isTokenMacroExpanded(IToken token) {
		String origin = token.getOriginId();
		return origin != null && origin.length() >= 4 && origin.startsWith("##") && origin.endsWith("##");
	}
}
