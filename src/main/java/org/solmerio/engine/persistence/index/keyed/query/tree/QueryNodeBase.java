package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/** A node of the syntax tree of a query: a condition on the fields of an object. */
public abstract class QueryNodeBase {

	/** Adds the field operands of this node and its children to the list. */
	public abstract void collectFieldOperands(List<FieldOperand> operands);

	/** Returns the condition as predicate on the field values of objects, with the fields resolved. */
	public abstract Predicate<IFieldValues> compile(IFieldResolver resolver) throws QueryCompilationException;
}
