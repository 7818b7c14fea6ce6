package org.solmerio.engine.persistence.index.keyed.query.error;

/**
 * Thrown if a parsed query is invalid for the objects it runs on, e.g. names an unknown field; it names the
 * offending text of the query.
 */
public class QueryCompilationException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The offending text of the query. */
	private final String text;

	/** Constructor. */
	public QueryCompilationException(String message, String text) {
		super(message);
		this.text = text;
	}

	/** Returns the offending text of the query. */
	public String getText() {
		return text;
	}
}
