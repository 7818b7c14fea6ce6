package com.melnevo.index.tracking.algorithm;

import java.util.List;

import org.jspecify.annotations.Nullable;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IStatementOracle.ILookahead;
import eu.galriro.check.framework.scanner.IToken;

/** A lookahead over a token list whose current position can be moved. */
public class UpdateableTokenListLookahead implements ILookahead {

	private final List<IToken> tokens;

	private int currentIndex;

	/** Constructor. */
	public UpdateableTokenListLookahead(List<IToken> tokens, int currentIndex) {
		this.tokens = tokens;
		this.currentIndex = currentIndex;
	}

	/** Sets the index of the current token. */
	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	@Override
	public @Nullable ETokenType lookahead(int steps) {
		int index = currentIndex + steps;
		if (index < 0 || index >= tokens.size()) {
			return null;
		}
		return tokens.get(index).getType();
	}
}
