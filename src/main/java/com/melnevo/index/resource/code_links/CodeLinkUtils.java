package com.melnevo.index.resource.code_links;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.resource.FormattedTokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Helpers shared by the {@link ICodeLinkProvider}s that link within a file: the links are registered by the raw
 * offsets of the tokens, so the providers work on the tokens of the element's text as shown in the UI.
 */
/* package */ final class CodeLinkUtils {

	/** Token types by which a member of another object or type is accessed. */
	private static final Set<ETokenType> MEMBER_ACCESS_TYPES = Set.of(ETokenType.DOT, ETokenType.ARROW,
			ETokenType.POINTERTO, ETokenType.SCOPE, ETokenType.QUESTIONDOT, ETokenType.DOUBLE_COLON);

	/** Keywords that denote the current object, through which the own members are accessed. */
	private static final Set<ETokenType> SELF_REFERENCE_TYPES = Set.of(ETokenType.THIS, ETokenType.SELF);

	private CodeLinkUtils() {
		// utility class
	}

	/** Returns the tokens of the element's text, as shown in the UI. */
	static List<IToken> getTokens(FormattedTokenElementInfo elementInfo) {
		return ScannerUtils.getTokens(elementInfo.getText(), elementInfo.getLanguage(), elementInfo.getUniformPath());
	}

	/** Parses the tokens with the shallow parser of the element's language; empty if it cannot be parsed. */
	static List<ShallowEntity> parse(FormattedTokenElementInfo elementInfo, List<IToken> tokens) {
		try {
			return ShallowParserFactory.createParser(elementInfo.getLanguage()).parseTopLevel(tokens);
		} catch (ShallowParserException e) {
			return List.of();
		}
	}

	/**
	 * Returns whether the identifier at the index refers to a member of the current scope, i.e. it is not accessed
	 * through another object or type (an access through {@code this} counts as the current scope).
	 */
	static boolean isAccessedInCurrentScope(List<IToken> tokens, int index) {
		if (index == 0 || !MEMBER_ACCESS_TYPES.contains(tokens.get(index - 1).getType())) {
			return true;
		}
		return index >= 2 && SELF_REFERENCE_TYPES.contains(tokens.get(index - 2).getType());
	}
}
