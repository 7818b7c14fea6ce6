package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Knows language-specific details of shallow entities and tokens (modifiers, parameters, imports, ...). The
 * instances are in {@link LanguageFeatureParser}.
 */
public interface ILanguageFeatureParser {

	/** Returns the language this parser is for. */
	ELanguage getLanguage();
}
