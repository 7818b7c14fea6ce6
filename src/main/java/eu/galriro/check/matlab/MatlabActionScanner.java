package eu.galriro.check.matlab;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;

import org.solmerio.lib.commons.enums.EnumUtils;

/** Produces tokens which can be used by a {@link MatlabActionParserGenerated} CUP parser. */
public class MatlabActionScanner implements Scanner {

	private static final int UNKNOWN_SYMBOL = -1;

	/** Dictionary from scanned token types to CUP terminal symbols. */
	private static final Map<ETokenType, Integer> TOKEN_TO_SYMBOL_IDS = determineTokenToSymbolIndexMap();

	/**
	 * List of all scanned tokens, sanitized, if needed. (Leading EOL tokens are removed and a trailing EOL token is
	 * added if missing.)
	 */
	private List<IToken> tokens;

	/** The index of the next token to process. */
	private int index = 0;

	/** Create a {@link Scanner} which will provide symbols for the parser. */
	public MatlabActionScanner(List<IToken> tokens) {
		this.tokens = new ArrayList<>(tokens);

		// Remove any tokens with type EOL from the beginning.
		// (Removing tokens like this should not cause any trouble with nodes that depend on location, since the
		// line number of a statement later is extracted via the first token.)
		this.tokens = TokenStreamUtils.removeAtFront(this.tokens, ETokenType.EOL);

		// An input of only EOL tokens becomes empty after trimming and gets no EOL added.
		if (!this.tokens.isEmpty() && !TokenStreamUtils.endsWith(this.tokens, ETokenType.EOL)) {
			// The parser relies on EOL at the end
			this.tokens.add(TokenStreamUtils.createToken(tokens.get(tokens.size() - 1), "\n", ETokenType.EOL));
		}
	}

	@Override
	public Symbol next_token() throws Exception {
		if (index >= tokens.size()) {
			// Symbol 0 signals end of input to the CUP parser.
			return new Symbol(0);
		}

		IToken token = tokens.get(index);
		int symbolId = TOKEN_TO_SYMBOL_IDS.getOrDefault(token.getType(), UNKNOWN_SYMBOL);

		// Token types without a matching terminal name cannot be parsed, so scanning stops with an
		// error.
		if (symbolId == UNKNOWN_SYMBOL) {
			throw new MatlabActionParserException("Unknown symbol " + token.getType());
		}

		// Left and right positions of the symbol are chosen around the index so that they always differ.
		Symbol symbol;
		if (index == 0) {
			// For index 5 in the middle of the list the positions are 4 and 6; the ends are
			// clipped to stay within the list.
			symbol = new Symbol(symbolId, index, index + 1, token);
		} else if (index == tokens.size() - 1) {
			symbol = new Symbol(symbolId, index - 1, index, token);
		} else {
			symbol = new Symbol(symbolId, index - 1, index + 1, token);
		}
		index += 1;
		return symbol;
	}

	private static Map<ETokenType, Integer> determineTokenToSymbolIndexMap() {
		Map<ETokenType, Integer> tokenToSymbolIndexMap = new HashMap<>();
		for (int i = 0; i < SymbolConstants.terminalNames.length; i++) {
			String terminalName = SymbolConstants.terminalNames[i];
			// Only terminal names that equal an ETokenType name get a mapping; the array index is
			// the CUP symbol id.
			ETokenType tokenType = EnumUtils.valueOf(ETokenType.class, terminalName);
			if (tokenType != null) {
				tokenToSymbolIndexMap.put(tokenType, i);
			}
		}
		return tokenToSymbolIndexMap;
	}
}
