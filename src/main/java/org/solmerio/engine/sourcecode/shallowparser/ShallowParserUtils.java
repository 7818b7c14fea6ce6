package org.solmerio.engine.sourcecode.shallowparser;

import org.solmerio.engine.core.core.SolmeRioException;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;

/** Access to the shallow parsers for callers that report failures as {@link SolmeRioException}. */
public final class ShallowParserUtils {

	private ShallowParserUtils() {
		// utility class
	}

	/**
	 * Creates the shallow parser of the language.
	 *
	 * @throws SolmeRioException
	 *             if there is no shallow parser for the language
	 */
	public static ShallowParserBase<?> createParser(ELanguage language) throws SolmeRioException {
		if (!ShallowParserFactory.supportsLanguage(language)) {
			throw new SolmeRioException("No shallow parser available for language " + language);
		}
		try {
			return ShallowParserFactory.createParser(language);
		} catch (ShallowParserException e) {
			throw new SolmeRioException("Cannot create the shallow parser for " + language + ": " + e.getMessage(), e);
		}
	}
}
