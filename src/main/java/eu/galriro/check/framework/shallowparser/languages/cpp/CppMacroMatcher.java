package eu.galriro.check.framework.shallowparser.languages.cpp;

import java.util.regex.Pattern;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;

/**
 * Matches identifiers that look like macros: upper-case letters, digits and underscores, starting with a letter
 * or underscore and at least two characters long.
 */
public final class CppMacroMatcher {

	private static final Pattern MACRO_NAME = Pattern.compile("[A-Z_][A-Z0-9_]+");

	private CppMacroMatcher() {
		// utility class
	}

	/** Returns the matcher for macro-like identifiers. */
	public static ITokenMatcher macroMatcher() {
		return ETokenType.IDENTIFIER.and(token -> MACRO_NAME.matcher(token.getText()).matches());
	}
}
