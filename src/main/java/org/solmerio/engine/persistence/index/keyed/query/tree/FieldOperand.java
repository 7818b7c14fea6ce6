package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectValues;

/** The field a comparison reads; its comparable values are those of the field's value. */
public class FieldOperand {

	/** The field name as written in the query. */
	private final String fieldName;

	/** Constructor. */
	public FieldOperand(String fieldName) {
		this.fieldName = fieldName;
	}

	/** Returns the field name as written in the query. */
	public String getFieldName() {
		return fieldName;
	}

	/** Returns the comparable values of the operand for the raw value of the field. */
	public List<String> getComparableValues(EKeyedObjectType type, @Nullable Object rawValue) {
		return KeyedObjectValues.getComparableValues(type, rawValue);
	}

	/** Whether the operand can be applied to a field of the type (plain fields can have any type). */
	public boolean isApplicableTo(EKeyedObjectType type) {
		return type != null;
	}

	@Override
	public String toString() {
		return fieldName;
	}
}
