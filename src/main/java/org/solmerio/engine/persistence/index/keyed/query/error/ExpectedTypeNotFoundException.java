package org.solmerio.engine.persistence.index.keyed.query.error;

import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;

/** Thrown if a query has a token of another type where a certain type is required. */
public class ExpectedTypeNotFoundException extends QueryParsingException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ExpectedTypeNotFoundException(EQueryTokenType expected, QueryToken found) {
		super("Expected " + expected + " but found '" + found.getText() + "'", found);
	}
}
