package org.solmerio.engine.persistence.index.keyed.query.tree;

import org.jspecify.annotations.Nullable;

/** Provides the raw values of the fields of one object, by the resolved field name. */
@FunctionalInterface
public interface IFieldValues {

	/** Returns the raw value of the field, or {@code null}. */
	@Nullable
	Object getValue(String field);
}
