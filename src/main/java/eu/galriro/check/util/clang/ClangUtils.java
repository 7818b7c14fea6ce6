package eu.galriro.check.util.clang;

import java.util.Collections;
import java.util.Set;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

/**
 * Utility constants for the checks that work on clang ASTs.
 */
public final class ClangUtils {

	/** The languages clang can parse: C and the languages derived from it. */
	public static final Set<ELanguage> CLANG_ENABLED_LANGUAGES = Collections
			.unmodifiableSet(LanguageGroups.C_AND_DERIVATIVES);

	private ClangUtils() {
		// utility class
	}
}
