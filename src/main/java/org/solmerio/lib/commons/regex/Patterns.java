package org.solmerio.lib.commons.regex;

import java.util.regex.Pattern;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Frequently used compiled patterns. */
public final class Patterns {

	/** One or more whitespace characters. */
	public static final Pattern WHITESPACE = Pattern.compile("\\s+");

	/** One or more characters that are not word characters. */
	public static final Pattern MULTIPLE_NON_WORD_CHARACTERS = Pattern.compile("\\W+");

	private Patterns() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
