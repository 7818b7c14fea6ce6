package org.solmerio.engine.persistence.index.keyed.query.tree;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/** Resolves the field names of a query for the objects it runs on. */
public interface IFieldResolver {

	/**
	 * Returns the name of the field as the objects know it (e.g. in their spelling).
	 *
	 * @throws QueryCompilationException
	 *             if there is no such field
	 */
	String resolve(String fieldName) throws QueryCompilationException;

	/** Returns the type of the resolved field. */
	EKeyedObjectType getType(String resolvedField) throws QueryCompilationException;
}
