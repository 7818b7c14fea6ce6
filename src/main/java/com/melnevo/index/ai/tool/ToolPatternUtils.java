package com.melnevo.index.ai.tool;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NullMarked;

@NullMarked
final class ToolPatternUtils {

	private ToolPatternUtils() {
		// Throwing here also blocks instantiation through reflection, not just through the private
		// constructor.
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Parses a tool's regex argument, rewrapping a {@link PatternSyntaxException} into an
	 * {@link IllegalArgumentException} whose message names the invalid pattern and the syntax problem.
	 *
	 * @param caseInsensitive whether to compile with {@link Pattern#CASE_INSENSITIVE}
	 * @throws IllegalArgumentException if {@code pattern} is not valid regex syntax
	 */
	static Pattern compileRegex(String pattern, boolean caseInsensitive) {
		int flags = 0;
		if (caseInsensitive) {
			flags = Pattern.CASE_INSENSITIVE;
		}
		try {
			return Pattern.compile(pattern, flags);
		} catch (PatternSyntaxException e) {
			// The message names the pattern and the syntax problem so the model can correct its
			// argument. The original exception is kept as the cause.
			throw new IllegalArgumentException("Invalid regex '" + pattern + "': " + e.getDescription(), e);
		}
	}
}
