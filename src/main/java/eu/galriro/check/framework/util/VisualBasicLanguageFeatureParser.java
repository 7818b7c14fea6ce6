package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Language feature parser for Visual Basic.
 */
public class VisualBasicLanguageFeatureParser implements ILanguageFeatureParser {

	@Override
	public ELanguage getLanguage() {
		return ELanguage.VB;
	}
}
