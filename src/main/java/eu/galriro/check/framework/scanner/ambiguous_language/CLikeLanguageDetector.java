package eu.galriro.check.framework.scanner.ambiguous_language;

import java.util.EnumSet;
import java.util.regex.Pattern;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Recognizes constructs specific to C++ or Objective-C in files whose extension allows several C-like languages
 * (e.g. ".h").
 */
final class CLikeLanguageDetector {

	/** Constructs only C++ has. */
	private static final Pattern CPP_PATTERN = Pattern.compile(
			"(?m)^\\s*(class\\s+\\w+|namespace\\s+\\w+|template\\s*<|using\\s+namespace\\b|public:|private:|protected:)"
					+ "|\\bstd::|\\bvirtual\\b|\\boperator\\s*[^\\s\\w]");

	/** Constructs only Objective-C has. */
	private static final Pattern OBJECTIVE_C_PATTERN = Pattern.compile(
			"(?m)^\\s*(@interface|@implementation|@protocol|@property|@end|#import\\b|[-+]\\s*\\(\\w+\\s*\\*?\\s*\\)\\s*\\w+)"
					+ "|@\"|\\bNS[A-Z]\\w+");

	private CLikeLanguageDetector() {
		// utility class
	}

	/** Returns those of the requested languages (CPP, OBJECTIVE_C) whose specific constructs the content has. */
	static EnumSet<ELanguage> scanForClikeLanguagePatterns(String content, EnumSet<ELanguage> requested) {
		EnumSet<ELanguage> result = EnumSet.noneOf(ELanguage.class);
		if (requested.contains(ELanguage.CPP) && CPP_PATTERN.matcher(content).find()) {
			result.add(ELanguage.CPP);
		}
		if (requested.contains(ELanguage.OBJECTIVE_C) && OBJECTIVE_C_PATTERN.matcher(content).find()) {
			result.add(ELanguage.OBJECTIVE_C);
		}
		return result;
	}
}
