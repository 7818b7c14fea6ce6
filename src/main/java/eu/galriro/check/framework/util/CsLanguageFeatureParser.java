/*
 * Configures the C-like base parser for C#: its primitive-type keywords, including object, string
 * and var, count as type tokens rather than modifiers when the base splits a declaration, and a
 * C#-specific extractor finds the reads of variables.
 */
package eu.galriro.check.framework.util;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.languages.cs.CsShallowParser;
import eu.galriro.check.framework.util.variable.CSVariableUseExtractor;

/**
 * Language feature parser for C#.
 */
public class CsLanguageFeatureParser extends CLikeLanguageFeatureParserBase {

	/** The keywords naming primitive types. */
	private static final ITokenMatcher PRIMITIVE_TYPES = ITokenMatcher.anyOfType(ETokenType.BOOL, ETokenType.BYTE,
			ETokenType.SBYTE, ETokenType.CHAR, ETokenType.DECIMAL, ETokenType.DOUBLE, ETokenType.FLOAT,
			ETokenType.INT, ETokenType.UINT, ETokenType.LONG, ETokenType.ULONG, ETokenType.SHORT, ETokenType.USHORT,
			ETokenType.OBJECT, ETokenType.STRING, ETokenType.VOID, ETokenType.VAR);

	/** Constructor. */
	CsLanguageFeatureParser() {
		// Only DOT is given as the first matcher, where the C and C++ parser passes DOT, POINTERTO
		// and SCOPE.
		super(ELanguage.CS, PRIMITIVE_TYPES, new CSVariableUseExtractor(ETokenType.DOT, CsShallowParser.VALID_IDENTIFIERS));
	}
}
