package org.solmerio.lib.commons.markup;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Utility methods for the Markdown used in messages, e.g. of findings. */
public final class MarkupUtils {

	/** The symbols that have a meaning in Markdown and are escaped with a backslash. */
	private static final String MARKDOWN_SYMBOLS = "\\`*_[]<>#|~";

	/** Matches an escaped Markdown symbol. */
	private static final Pattern ESCAPED_SYMBOL = Pattern.compile("\\\\([" + Pattern.quote(MARKDOWN_SYMBOLS) + "])");

	private MarkupUtils() {
		// utility class
	}

	/** Escapes the Markdown symbols in the text with backslashes, so that the text is shown as it is. */
	public static String escapeMarkdownRelevantSymbols(String text) {
		StringBuilder result = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			if (MARKDOWN_SYMBOLS.indexOf(c) >= 0) {
				result.append('\\');
			}
			result.append(c);
		}
		return result.toString();
	}

	/** Reverts {@link #escapeMarkdownRelevantSymbols(String)}. */
	public static String unescapeMarkdownRelevantSymbols(String text) {
		return ESCAPED_SYMBOL.matcher(text).replaceAll(match -> Matcher.quoteReplacement(match.group(1)));
	}

	/** Formats the text as inline source code, using a longer backtick fence if the text contains backticks. */
	public static String formatAsSourceCode(String code) {
		String fence = "`";
		while (code.contains(fence)) {
			fence += "`";
		}
		if (fence.length() > 1) {
			return fence + " " + code + " " + fence;
		}
		return fence + code + fence;
	}

	/** Formats each of the texts as inline source code, separated by commas. */
	public static String formatAsSourceCode(List<String> codes) {
		return codes.stream().map(MarkupUtils::formatAsSourceCode).collect(Collectors.joining(", "));
	}
}
