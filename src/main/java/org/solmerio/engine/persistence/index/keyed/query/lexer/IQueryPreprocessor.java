package org.solmerio.engine.persistence.index.keyed.query.lexer;

import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Rewrites the tokens of a query before it is parsed, e.g. to replace functions like {@code currentUser()} by the
 * values they stand for.
 */
public interface IQueryPreprocessor {

	/** Returns the rewritten tokens. */
	List<QueryToken> preprocessQuery(List<QueryToken> tokens) throws QueryParsingException, StorageException;
}
