package org.solmerio.engine.persistence.index.keyed.query.error;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;

/** Thrown if a query cannot be parsed; it names the token where the problem was found, if known. */
public class QueryParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The token where the problem was found. */
	private final transient @Nullable QueryToken token;

	/** Constructor. */
	public QueryParsingException(String message, @Nullable QueryToken token) {
		super(message);
		this.token = token;
	}

	/** Constructor for a problem at the end of the tokens (the last one, if any). */
	public QueryParsingException(String message, List<QueryToken> tokens) {
		this(message, tokens.isEmpty() ? null : tokens.getLast());
	}

	/** Constructor without token. */
	public QueryParsingException(String message, Throwable cause) {
		super(message, cause);
		this.token = null;
	}

	/** Constructor. */
	public QueryParsingException(String message, Throwable cause, @Nullable QueryToken token) {
		super(message, cause);
		this.token = token;
	}

	/** Returns the token where the problem was found, if known. */
	public Optional<QueryToken> getToken() {
		return Optional.ofNullable(token);
	}
}
