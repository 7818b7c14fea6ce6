package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Creates the {@link ITypeTracker} for a language.
 */
public final class TypeTrackerFactory {

	private TypeTrackerFactory() {
		// utility class
	}

	/** Returns whether types can be tracked for the language. */
	public static boolean supportsLanguage(ELanguage language) {
		return TypeInfoExtractorFactory.supportsLanguage(language);
	}

	/** Creates the type tracker for the (supported) language. */
	public static ITypeTracker createTypeTracker(ELanguage language) {
		ITypeInfoExtractor extractor = TypeInfoExtractorFactory.getTypeInfoExtractor(language, null);
		if (extractor == null) {
			throw new IllegalArgumentException("No type tracking for language " + language);
		}
		return new ScopingTypeTracker(extractor);
	}
}
