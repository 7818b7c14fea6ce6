package com.melnevo.wia;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.jetbrains.annotations.Contract;
import org.jsoup.Jsoup;

/**
 * A set of different modes to retrieve the text values of a certain field
 */
public enum ETextValueMode {
	/**
	 * Returns the raw text field.
	 */
	RAW {
		@Override
		@Nullable
		String transformText(@Nullable String text) {
			return text;
		}
	},
	/**
	 * Returns the text field without any html markup or other nested tags, with
	 * leading and trailing whitespace removed.
	 */
	WITH_HTML_TAGS_REMOVED {
		@Override
		@Nullable
		String transformText(@Nullable String text) {
			if (text == null) {
				return null;
			}
			// Jsoup.parse tolerates malformed markup, and wholeText keeps the text's own line
			// breaks rather than normalising whitespace; only the outer whitespace is trimmed.
			return Jsoup.parse(text).wholeText().trim();
		}
	};

	/**
	 * Every mode must keep this contract: null in gives null out, non-null in gives non-null out.
	 */
	@Contract("null -> null; !null -> !null")
	@Nullable
	abstract String transformText(@Nullable String text);
}
