/*
 * Recognises C++ integer literals with one case-insensitive regex and converts them to int. parse
 * validates with isInteger, picks the radix from the prefix, strips separators and suffix letters,
 * then parses via long so that larger values clamp to Integer.MAX_VALUE.
 */
package eu.galriro.check.cpp;

import java.util.regex.Pattern;

/** Parser for C++ integer literals */
public class CppIntegerLiteralParser {

	private static final String DECIMAL_LITERAL_PATTERN = "[0-9']+";
	private static final String HEX_LITERAL_PATTERN = "0x[0-9a-f']+";
	private static final String OCTAL_LITERAL_PATTERN = "0[0-8']+";
	private static final String BINARY_LITERAL_PATTERN = "0b[01']+";
	private static final String INTEGER_SUFFIX_PATTERN = "(u|l|ll|ul|ull|lu|llu)?";

	/**
	 * The whole token must match one digit form plus an optional suffix, and CASE_INSENSITIVE also
	 * admits 0X, 0B, U and LL.
	 */
	private static final Pattern INTEGER_LITERAL_PATTERN = Pattern.compile(
			"(" + DECIMAL_LITERAL_PATTERN + "|" + HEX_LITERAL_PATTERN + "|" + OCTAL_LITERAL_PATTERN + "|"
					+ BINARY_LITERAL_PATTERN + ")" + INTEGER_SUFFIX_PATTERN,
			Pattern.CASE_INSENSITIVE);

	/** Returns true if the input String matches a C++ integer literal. */
	public static boolean isInteger(String token) {
		return INTEGER_LITERAL_PATTERN.matcher(token).matches();
	}

	/** Parse a String to an integer value, if it matches a C++ integer literal */
	public static int parse(String token) {
		if (!isInteger(token)) {
			throw new NumberFormatException(token + " is not a valid C++ integer literal");
		}

		int radix = 10;
		String numericContent = token;
		// Example: "0x1F'FFu" gets radix 16 and content "1F'FFu", which cleaning turns into
		// "1FFF", giving 8191.
		if (token.startsWith("0x") || token.startsWith("0X")) {
			radix = 16;
			numericContent = token.substring(2);
		} else if (token.startsWith("0b") || token.startsWith("0B")) {
			radix = 2;
			numericContent = token.substring(2);
		} else if (token.startsWith("0")) {
			// The leading zero stays in the content without changing the value, and a lone "0"
			// also takes this branch.
			radix = 8;
		}

		numericContent = removeInvalidCharacters(numericContent);

		// Since the pattern allows no sign, results are never negative.
		long longResult = Long.parseLong(numericContent, radix);
		// Check for integer overflow
		if (longResult > Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		}

		return Integer.parseInt(numericContent, radix);
	}

	private static String removeInvalidCharacters(String numericContent) {
		numericContent = numericContent.replace("'", "");
		// Also remove suffix
		numericContent = numericContent.replace("u", "");
		numericContent = numericContent.replace("l", "");
		numericContent = numericContent.replace("U", "");
		numericContent = numericContent.replace("L", "");
		return numericContent;
	}

}
