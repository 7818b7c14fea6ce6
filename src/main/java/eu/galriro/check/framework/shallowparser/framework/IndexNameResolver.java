package eu.galriro.check.framework.shallowparser.framework;

import java.util.List;

import eu.galriro.check.framework.scanner.IToken;

/**
 * Resolves a name to the text of the token at one index of the match.
 */
class IndexNameResolver implements INameResolver {

	private final int index;

	IndexNameResolver(int index) {
		this.index = index;
	}

	/**
	 * Turns an index relative to the match into a token index: non-negative ones count from the start of the
	 * match, negative ones back from the offset.
	 */
	static int resolveIndex(ParserState<?> state, int startOffset, int index) {
		if (index >= 0) {
			return state.getCurrentMatchStart() + index;
		}
		return startOffset + index;
	}

	@Override
	public String resolveName(ParserState<?> state, List<IToken> tokens, int startOffset, boolean extractStringContent) {
		int tokenIndex = resolveIndex(state, startOffset, index);
		if (tokenIndex < 0 || tokenIndex >= tokens.size()) {
			return null;
		}
		return tokens.get(tokenIndex).getNormalizedText(extractStringContent);
	}

	@Override
	public String toString() {
		return "index " + index;
	}
}
