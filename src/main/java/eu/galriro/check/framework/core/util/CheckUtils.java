package eu.galriro.check.framework.core.util;

import java.util.EnumSet;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Utility methods for checks.
 */
public final class CheckUtils {

	/** The token types of string-like literals. */
	public static final EnumSet<ETokenType> STRING_LITERALS = EnumSet.of(ETokenType.STRING_LITERAL,
			ETokenType.CHARACTER_LITERAL, ETokenType.BACKTICK_STRING_LITERAL, ETokenType.TEMPLATE_LITERAL);

	private CheckUtils() {
		// utility class
	}

	/** Builds the identifier of a check from its category, group and id. */
	public static String buildIdentifier(String categoryName, String groupName, String id) {
		return categoryName + "/" + groupName + "/" + id;
	}

	/** Builds the identifier of a check from its category, group and name, as used by finding descriptors. */
	public static String buildCheckIdentifier(String categoryName, String groupName, String name) {
		return buildIdentifier(categoryName, groupName, name);
	}

	/** Returns the text of a string or character literal token without its surrounding quotes. */
	public static String getUnquotedTextForCharacterLiteral(IToken token) {
		String text = token.getText();
		int start = 0;
		while (start < text.length()
				&& (Character.isLetterOrDigit(text.charAt(start)) || text.charAt(start) == '@')) {
			// prefixes such as L, u8 or @
			start++;
		}
		if (start < text.length() && "\"'`".indexOf(text.charAt(start)) >= 0 && text.length() - start >= 2) {
			return text.substring(start + 1, text.length() - 1);
		}
		return text;
	}
}
