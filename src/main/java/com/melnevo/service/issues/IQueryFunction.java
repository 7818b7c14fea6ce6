package com.melnevo.service.issues;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Performs a query whose parsing and compilation errors the caller turns into error responses.
 */
@FunctionalInterface
public interface IQueryFunction<T> {

	/** Performs the query. */
	T performQuery() throws StorageException, QueryParsingException, QueryCompilationException;
}
