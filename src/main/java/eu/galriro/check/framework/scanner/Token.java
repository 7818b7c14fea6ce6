/*
 * Holds one scanned token (its type, text, start offset, line number, origin id and language) and
 * never changes after construction; newToken derives a sibling token that keeps the language,
 * while equals, hashCode and toString read the stored fields.
 */
package eu.galriro.check.framework.scanner;

import java.util.Objects;

/**
 * The immutable token the scanners create.
 */
public final class Token implements IToken, java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private final ETokenType type;

	private final int offset;

	private final int lineNumber;

	private final String text;

	private final String originId;

	private final ELanguage language;

	/** Constructor. */
	public Token(ETokenType type, int offset, int lineNumber, String text, String originId, ELanguage language) {
		this.type = type;
		this.offset = offset;
		this.lineNumber = lineNumber;
		this.text = text;
		this.originId = originId;
		this.language = language;
	}

	@Override
	public ETokenType getType() {
		return type;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public int getOffset() {
		return offset;
	}

	@Override
	public int getEndOffset() {
		// The end offset is inclusive: text "abc" at offset 10 ends at 12, and empty text ends at
		// its own offset because of the max with 0.
		return offset + Math.max(0, text.length() - 1);
	}

	@Override
	public int getLineNumber() {
		return lineNumber;
	}

	@Override
	public String getOriginId() {
		return originId;
	}

	@Override
	public ELanguage getLanguage() {
		return language;
	}

	@Override
	public IToken newToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// The language is taken from this token and cannot be changed through this method.
		return new Token(type, offset, lineNumber, text, originId, language);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Token token && type == token.type && offset == token.offset
				&& lineNumber == token.lineNumber && text.equals(token.text) && Objects.equals(originId, token.originId)
				&& language == token.language;
	}

	@Override
	public int hashCode() {
		// Uses a subset of the fields equals compares, so tokens that are equal still hash alike.
		return Objects.hash(type, offset, text, originId);
	}

	@Override
	public String toString() {
		// Prints one more than the stored line number, so a stored 0 shows as 1.
		return type + ": " + text + " (" + originId + ":" + (lineNumber + 1) + ")";
	}
}
