/*
 * Ties the language feature parser interface to Matlab, overriding only the language it reports.
 */
package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Language feature parser for Matlab.
 */
public class MatlabLanguageFeatureParser implements ILanguageFeatureParser {

	@Override
	public ELanguage getLanguage() {
		return ELanguage.MATLAB;
	}
}
