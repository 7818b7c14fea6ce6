package org.solmerio.engine.persistence.index.keyed.query.lexer;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/** A token of a query: its type, text (without quotes for literals) and position in the query string. */
public class QueryToken {

	/** The type. */
	private final EQueryTokenType type;

	/** The text. */
	private final String text;

	/** The offset in the query string. */
	private final int position;

	/** Constructor. */
	public QueryToken(EQueryTokenType type, String text, int position) {
		this.type = type;
		this.text = text;
		this.position = position;
	}

	/** Returns the type. */
	public EQueryTokenType getType() {
		return type;
	}

	/** Returns the text. */
	public String getText() {
		return text;
	}

	/** Returns the offset in the query string. */
	public int getPosition() {
		return position;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof QueryToken token && token.type == type && token.text.equals(text)
				&& token.position == position;
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, text, position);
	}

	@Override
	public String toString() {
		return type + "(" + text + ")@" + position;
	}
}
