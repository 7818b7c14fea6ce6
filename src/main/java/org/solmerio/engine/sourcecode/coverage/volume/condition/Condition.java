package org.solmerio.engine.sourcecode.coverage.volume.condition;

import java.util.List;
import java.util.stream.Collectors;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/** The condition of a conditional statement: its tokens (without the surrounding parentheses). */
public class Condition {

	/** The tokens. */
	private final List<IToken> tokens;

	/** Constructor. */
	public Condition(List<IToken> tokens) {
		this.tokens = List.copyOf(tokens);
	}

	/** Returns the tokens. */
	public List<IToken> getTokens() {
		return tokens;
	}

	/** Returns the text of the condition (the token texts separated by spaces). */
	public String getText() {
		return tokens.stream().map(IToken::getText).collect(Collectors.joining(" "));
	}

	/** Whether the condition is a single literal (e.g. {@code true} or {@code 1}). */
	public boolean isSingleLiteral() {
		return tokens.size() == 1
				&& tokens.getFirst().getType().getTokenClass() == ETokenType.ETokenClass.LITERAL;
	}

	@Override
	public String toString() {
		return getText();
	}
}
