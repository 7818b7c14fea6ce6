package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;

import java.util.EnumSet;

/**
 * Provides information about some Rust-specific features. See also:
 * 
 * @see LanguageFeatureParser
 */
public class RustLanguageFeatureParser implements ILanguageFeatureParser {

	/** Macro delimiters that mark the opening of an invocation */
	public final EnumSet<ETokenType> macroOpeningDelimiters = EnumSet.of(ETokenType.LPAREN, ETokenType.LBRACK,
			ETokenType.LBRACE);

	/** Macro delimiters that mark the closing of an invocation */
	public final EnumSet<ETokenType> macroClosingDelimiters = EnumSet.of(ETokenType.RPAREN, ETokenType.RBRACK,
			ETokenType.RBRACE);

	/**
	 * The delimiter sets are public and mutable EnumSets, so callers sharing this instance see any
	 * change made to them.
	 */
	@Override
	public ELanguage getLanguage() {
		return ELanguage.RUST;
	}

}
