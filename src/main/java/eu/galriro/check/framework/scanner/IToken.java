package eu.galriro.check.framework.scanner;

/**
 * A token produced by a scanner: its type, its text and where it stands in its source.
 */
public interface IToken {

	/** Returns the type of this token. */
	ETokenType getType();

	/** Returns the text of this token as it stands in the source. */
	String getText();

	/** Returns the offset of the token's first character in its source. */
	int getOffset();

	/** Returns the offset of the token's last character in its source (inclusive). */
	int getEndOffset();

	/** Returns the 0-based line the token starts on. */
	int getLineNumber();

	/** Returns the id of the token's origin, usually the uniform path of its file. */
	String getOriginId();

	/** Returns the language the token was scanned in. */
	ELanguage getLanguage();

	/**
	 * Returns the text of this token; if extractStringContent is set, without the quotes around a string or
	 * character literal.
	 */
	default String getNormalizedText(boolean extractStringContent) {
		String text = getText();
		if (extractStringContent && (getType() == ETokenType.STRING_LITERAL
				|| getType() == ETokenType.CHARACTER_LITERAL) && text.length() >= 2) {
			return text.substring(1, text.length() - 1);
		}
		return text;
	}

	/** Creates a new token in the same language as this one. */
	IToken newToken(ETokenType type, int offset, int lineNumber, String text, String originId);
}
