package eu.galriro.check.framework.core.util;

import eu.galriro.check.framework.scanner.IToken;

import java.util.regex.Pattern;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utilities for handling string interpolation. */
public final class StringInterpolationUtils {
	/**
	 * No braces may appear inside, so for "{a{b}}" only the inner "{b}" matches.
	 */
	private static final String BRACE_PLACEHOLDER_REGEX = "\\{[^{}]*}";
	/**
	 * "$" followed by a braced expression or an identifier, e.g. "$name" or "${a+b}". "$1" does
	 * not match because identifiers cannot start with a digit.
	 */
	private static final String DOLLAR_PLACEHOLDER_REGEX = "\\$(\\{[^{}]*}|[A-Za-z_]\\w*)";
	/**
	 * Swift "\(...)" with at most one level of nested parentheses, so "\(f(x))" matches and
	 * "\(f(g(x)))" does not.
	 */
	private static final String SWIFT_PLACEHOLDER_REGEX = "\\\\\\((?:[^()]|\\([^()]*\\))*\\)";
	/**
	 * printf style: an optional Python "%(key)" mapping key, then flags, width, precision and a
	 * conversion letter, e.g. "%-5.2f" or "%(count)d".
	 */
	private static final String FORMAT_PLACEHOLDER_REGEX = "%(\\(\\w+\\))?[-+ 0#,]*\\d*(\\.\\d+)?[a-zA-Z]";

	private static final Pattern BRACE_PLACEHOLDER_PATTERN = Pattern.compile(BRACE_PLACEHOLDER_REGEX);
	private static final Pattern DOLLAR_PLACEHOLDER_PATTERN = Pattern.compile(DOLLAR_PLACEHOLDER_REGEX);
	private static final Pattern SWIFT_PLACEHOLDER_PATTERN = Pattern.compile(SWIFT_PLACEHOLDER_REGEX);
	private static final Pattern PLACEHOLDER_ONLY_PATTERN = compilePlaceholderOnlyPattern(BRACE_PLACEHOLDER_REGEX,
			SWIFT_PLACEHOLDER_REGEX, FORMAT_PLACEHOLDER_REGEX);
	private static final Pattern PLACEHOLDER_OR_DOLLAR_ONLY_PATTERN = compilePlaceholderOnlyPattern(
			BRACE_PLACEHOLDER_REGEX, SWIFT_PLACEHOLDER_REGEX, FORMAT_PLACEHOLDER_REGEX, DOLLAR_PLACEHOLDER_REGEX);
	/**
	 * Anchored at the start: any mix of r, b and u around exactly one f, then a quote. So "rf'"
	 * and "Fb\"" match, but "f" alone with no quote does not.
	 */
	private static final Pattern PYTHON_FORMATTED_STRING_PREFIX_PATTERN = Pattern
			.compile("^[rRbBuU]*[fF][rRbBuU]*[\"']");

	/** Checks if the given string literal contains a name placeholder. */
	public static boolean containsInterpolationPlaceholder(IToken literal) {
		// We heuristically check for potential placeholders, as this should satisfy
		// most use cases.
		String text = literal.getText();
		// Languages not listed never report placeholders.
		switch (literal.getLanguage()) {
		case KOTLIN:
		case GROOVY:
		case GOSU:
		case PHP:
			return containsDollarPlaceholder(text);
		case PYTHON:
			return containsPythonPlaceholder(text);
		case CS:
			return containsCSharpPlaceholder(text);
		case SWIFT:
			return containsSwiftPlaceholder(text);
		default:
			return false;
		}
	}

	private static boolean containsDollarPlaceholder(String text) {
		// Only literals starting with a double quote are checked for placeholders
		boolean isSoleLiteral = text.startsWith("\"");
		if (!isSoleLiteral) {
			return false;
		}
		return DOLLAR_PLACEHOLDER_PATTERN.matcher(text).find();
	}

	private static boolean containsPythonPlaceholder(String text) {
		return PYTHON_FORMATTED_STRING_PREFIX_PATTERN.matcher(text).find()
				&& BRACE_PLACEHOLDER_PATTERN.matcher(text).find();
	}

	private static boolean containsCSharpPlaceholder(String text) {
		// A brace placeholder counts only in literals starting with "$" or "@$".
		return (text.startsWith("$") || text.startsWith("@$")) && BRACE_PLACEHOLDER_PATTERN.matcher(text).find();
	}

	private static boolean containsSwiftPlaceholder(String text) {
		return SWIFT_PLACEHOLDER_PATTERN.matcher(text).find();
	}

	/**
	 * Checks if the given {@code literalPart} of the literal consists only of
	 * placeholders. The {@code literalPart} can be a prefix, or suffix, or the
	 * complete literal. We check for common placeholder syntax, even if unused in a
	 * given language, for more robust handling.
	 */
	public static boolean consistsOnlyOfPlaceholders(IToken literal, String literalPart) {
		switch (literal.getLanguage()) {
		case KOTLIN:
		case GROOVY:
		case GOSU:
		case PHP:
			// These languages additionally accept "$name" and "${...}" as placeholders.
			return PLACEHOLDER_OR_DOLLAR_ONLY_PATTERN.matcher(literalPart).matches();
		default:
			return PLACEHOLDER_ONLY_PATTERN.matcher(literalPart).matches();
		}
	}

	/** Compiles a pattern able to detect only placeholders. */
	private static Pattern compilePlaceholderOnlyPattern(String... placeholderRegexes) {
		String unionOfAllRegexes = String.join("|", placeholderRegexes);
		// `+` to match a sequence of one or more placeholders
		return Pattern.compile("(" + unionOfAllRegexes + ")+");
	}

	/**
	 * Throwing stops instantiation even through reflection.
	 */
	private StringInterpolationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
