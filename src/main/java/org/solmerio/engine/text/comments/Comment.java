package org.solmerio.engine.text.comments;

import java.util.List;

import eu.galriro.check.framework.scanner.IToken;

/** A comment in the tokens of an element: the comment token (by its index in the tokens) and its text. */
public class Comment {

	/** The text of the comment as in the source, including comment markers. */
	private final String rawCommentText;

	/** The uniform path of the element containing the comment. */
	private final String elementUniformPath;

	/** All tokens of the element. */
	private final List<IToken> tokens;

	/** The index of the comment token in {@link #tokens}. */
	private final int tokenIndex;

	/** Constructor. */
	public Comment(String rawCommentText, String elementUniformPath, List<IToken> tokens, int tokenIndex) {
		this.rawCommentText = rawCommentText;
		this.elementUniformPath = elementUniformPath;
		this.tokens = tokens;
		this.tokenIndex = tokenIndex;
	}

	/** Creates the comment of the comment token at the index of the tokens. */
	public Comment(String elementUniformPath, List<IToken> tokens, int tokenIndex) {
		this(tokens.get(tokenIndex).getText(), elementUniformPath, tokens, tokenIndex);
	}

	/** Returns the text of the comment as in the source, including comment markers. */
	public String getRawCommentText() {
		return rawCommentText;
	}

	/** Returns the uniform path of the element containing the comment. */
	public String getElementUniformPath() {
		return elementUniformPath;
	}

	/** Returns all tokens of the element. */
	public List<IToken> getTokens() {
		return tokens;
	}

	/** Returns the index of the comment token in the tokens. */
	public int getTokenIndex() {
		return tokenIndex;
	}

	/** Returns the comment token. */
	public IToken getToken() {
		return tokens.get(tokenIndex);
	}

	@Override
	public String toString() {
		return elementUniformPath + "#" + tokenIndex + ": " + rawCommentText;
	}
}
