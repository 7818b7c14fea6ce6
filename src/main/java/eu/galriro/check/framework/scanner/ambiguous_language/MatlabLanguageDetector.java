package eu.galriro.check.framework.scanner.ambiguous_language;

import java.util.regex.Pattern;

/**
 * Recognizes Matlab code in ".m" files, which may also be Objective-C.
 */
final class MatlabLanguageDetector {

	/** Lines typical for Matlab: % comments, function definitions, end-terminated blocks, classdef. */
	private static final Pattern MATLAB_LINE = Pattern.compile(
			"(?m)^\\s*(%.*|function\\b.*|classdef\\b.*|end\\s*;?\\s*(%.*)?|(if|for|while|switch)\\b[^{;]*[^{;\\s])\\s*$");

	/** Lines typical for Objective-C or C: directives, @-keywords, braces, statement ends. */
	private static final Pattern C_LIKE_LINE = Pattern.compile(
			"(?m)^\\s*(#\\s*(import|include|define)\\b.*|@(interface|implementation|end|property|class)\\b.*|.*[{};]\\s*(//.*)?)$");

	private MatlabLanguageDetector() {
		// utility class
	}

	/** Returns whether the content has more lines typical for Matlab than lines typical for C-like languages. */
	static boolean containsLikelyMatlabCode(String content) {
		return count(MATLAB_LINE, content) > count(C_LIKE_LINE, content);
	}

	private static long count(Pattern pattern, String content) {
		return pattern.matcher(content).results().count();
	}
}
